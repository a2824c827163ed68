/*
 * Shows a modal policy notice built from four caller-supplied text parts spliced between fixed
 * HTML anchors. The combined HTML is rendered into a padded TextView inside a vertical
 * LinearLayout, with tappable links, and that view becomes the body of a CustomDialog whose one
 * button closes it. Nothing is kept between calls, so each call builds and shows a new dialog.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.utils.AppUtils;

public class PolicyDialogHelper {

	public void showPolicy(final Activity activity,
                         String title,
                         String policy_msg1,
                         String policy_msg2,
                         String policy_msg3,
                         String policy_msg4,
                         String button_back) {

		// Caller strings are joined raw into the HTML, so any markup they contain is parsed by
		// Html.fromHtml; policy_msg2 becomes the text of the first link, while policy_msg3 and
		// policy_msg4 each lead into a fixed list of linked names.
		String policy_msg = policy_msg1
                            + " <a href=http://app.example/privacy.html>"
                            + policy_msg2
                            + "</a> "
                            + policy_msg3
                            + " <a href=http://www.imagemagick.org/script/index.php>Imagemagick</a>, <a href=http://www.gimp.org/>GIMP</a>, <a href=http://gmic.sourceforge.net/>G'MIC</a>. "
                            + policy_msg4
                            + " <a href=https://www.ffmpeg.org/>ffmpeg</a>, <a href=http://opencv.org/>OpenCV</a>, <a href=http://vidar.botfu.org/gimpressionist/>GIMPressionist</a>, <a href=http://github.com/bumptech/glide>Glide</a>, <a href=http://android.googlesource.com/platform/frameworks/volley>Volley</a>, <a href=http://square.github.io/okhttp/>Okhttp</a>, <a href=http://github.com/square/leakcanary>Leakcanary</a>.";

    	LinearLayout content = new LinearLayout(activity);
	    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	    content.setLayoutParams(params);
	    content.setGravity(Gravity.CENTER);
	    content.setOrientation(LinearLayout.VERTICAL);
	    
		TextView tv = new TextView(activity);
		tv.setText(Html.fromHtml(policy_msg));
		tv.setTextSize(16);
		tv.setPadding(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5));
		// Without a LinkMovementMethod the anchors are drawn as links but tapping them does
		// nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		content.addView(tv);
		
		// Only the first button gets a label here; the other two label arguments are empty
		// strings.
		final CustomDialog dialog = new CustomDialog(activity, title, content, button_back, "", "", 1, null, 0);
		Runnable r = new Runnable(){
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
			}};
		// The first button's only action is closing the dialog.
		dialog.setFirstButtonAction(r);
		dialog.show();
	}
}
