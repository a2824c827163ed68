/*
 * Builds and shows a platform alert with the given message, a title only when one is given, and
 * one neutral button whose null listener just closes it. The three-argument overload passes theme
 * 0, which selects the context's default dialog theme.
 */
package com.obvotra.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppUtils;

/**
 * A class to show alert dialogs.
 */
public class AlertHelper {

	public static void showAlert(int theme, String title, String message, Context context) {

		AlertDialog.Builder bld;
		if (theme != 0)
			bld = new AlertDialog.Builder(context, theme);
		else
			bld = new AlertDialog.Builder(context);

		// The title must not be null; an empty title leaves the alert without a title bar.
		if (!title.equals(""))
			bld.setTitle(title);
		bld.setMessage(message);
		bld.setNeutralButton(context.getString(AppResources.StringIds.ok2), null);

		AppUtils.logDebug("AlertDialog", "Showing alert dialog: " + message);

		AlertDialog d = bld.create();
		d.show();
	}

	public static void showAlert(String title, String message, Context context) {
		showAlert(0, title, message, context);
	}

}
