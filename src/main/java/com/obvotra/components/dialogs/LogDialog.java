/*
 * Collects debug log text in one static buffer and shows it in a dialog when debug logging is on.
 * appendLog adds a line, and showing the dialog empties the buffer, so each dialog holds only the
 * lines added since the previous one. Long-pressing the text copies all of it to the clipboard.
 */
package com.obvotra.components.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;

public class LogDialog {

	private static String logText = "";

	@SuppressLint("NewApi")
	public static void showLogDialog(String title, final Activity activity){
		// Skips activities that are finishing or, from API 17 where the check exists, destroyed.
		if (AppConfig.debugLogging && activity != null && !activity.isFinishing()
			&& !(AppConfig.sdkVersion >= 17 && activity.isDestroyed()))
			showLogDialogWithoutConditions(title, activity);
	}

	@SuppressLint("NewApi")
	private static void showLogDialogWithoutConditions(String title, final Activity activity){
		if (AppConfig.debugLogging && activity != null) {
			AlertDialog.Builder bld = new AlertDialog.Builder(activity);
			// The title must not be null; an empty one gives a dialog without a title.
			if (!title.equals(""))
				bld.setTitle(title);
			TextView showText = new TextView(activity);
			showText.setText(logText);
			showText.setOnLongClickListener(new View.OnLongClickListener() {
				@SuppressLint("NewApi")
				@Override
				public boolean onLongClick(View v) {
					if (AppConfig.sdkVersion >= 11) {
						ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

						TextView showTextParam = ((TextView)v);
						// The clip label is the first 15 characters, or fewer for shorter text.
						ClipData clip = ClipData.newPlainText(showTextParam.getText().subSequence(0, Math.min(15, showTextParam.getText().length())), showTextParam.getText());
						clipboard.setPrimaryClip(clip);
						Toast.makeText(v.getContext(), "Text in clipboard", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
			bld.setView(showText);
			bld.setNeutralButton(activity.getString(AppResources.StringIds.ok_normal), null);

			AlertDialog d = bld.create();
			d.show();
			// The text view already holds the text, so clearing the buffer does not empty the open
			// dialog.
			clearLog();
		}
	}

	public static void appendLog(String text) {
		logText += text + "\n";
	}

	public static void clearLog() {
		logText = "";
	}
}
