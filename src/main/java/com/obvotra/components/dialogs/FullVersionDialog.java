/*
 * Shows a dialog offering the full version of the app, with up to two explanatory texts, a title,
 * an icon and OK/Cancel buttons. The caller's strings are used when present; otherwise default
 * resources fill the title and icon. The OK action opens a market link or starts a given activity
 * and then closes the dialog; Cancel only closes it. The public show method always passes no
 * activity, so only the market-link path can be used through it.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppUtils;

public class FullVersionDialog {
	private static void showWithNextActivity(final Activity activity, final Intent nextActivity, String ult, String effid_name, final String marketLink,
		String full_version_long, String full_version_long2) {                                                                                      //Show the offering to buy the full version of the application
		LinearLayout linear = new LinearLayout(activity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linear.setLayoutParams(params);
		linear.setGravity(Gravity.CENTER);
		linear.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(activity);
		tv.setTextSize(16.f);
		tv.setPadding(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5));
		TextView tv2 = new TextView(activity);
		tv2.setTextSize(16.f);
		tv2.setPadding(AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5), AppUtils.dpToPx(activity, 4), AppUtils.dpToPx(activity, 5));
		// Each text view is hidden when its text is null, so the layout holds only the texts
		// given.
		if (full_version_long != null) {
			tv.setText(full_version_long);
		} else {
			tv.setVisibility(TextView.GONE);
		}
		if (full_version_long2 != null) {
			tv2.setText(full_version_long2);
		} else {
			tv2.setVisibility(TextView.GONE);
		}
		linear.addView(tv);
		linear.addView(tv2);
		// With no icon given, one of two drawable resource ids, as a decimal string, is picked by
		// AppUtils.isSameManufacturer.
		if (ult == null || ult.equals(""))
			if (AppUtils.isSameManufacturer()) {
				ult = Integer.toString(AppResources.DrawableRes.amazonandroid);
			} else {
				ult = Integer.toString(AppResources.DrawableRes.playandroid);
			}
		if (effid_name == null || effid_name.equals("")) {
			effid_name = activity.getString(AppResources.StringIds.get_full_version_short);
		}
		String r_text = activity.getString(AppResources.StringIds.ok);
		String r2_text = activity.getString(AppResources.StringIds.cancel);
		String r3_text = "";
		// The third button label is empty.
		final CustomDialog dialog = new CustomDialog(activity, effid_name, linear, r_text, r2_text, r3_text, 0, ult, AppResources.DrawableRes.drawer_menu_unlock);

		Runnable r = null;
		// When both a link and an activity are given, only an error is logged and the OK button
		// gets no action.
		if (marketLink != null && nextActivity != null){
			AppUtils.logError("Conflict", "Market and Class, both actived");
		}else {
			if (marketLink != null) {
				r = new Runnable() {
					@Override
					public void run() {
						// A failure to launch, such as no app handling the link, is logged and the
						// dialog stays open.
						try {
							Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
							Uri u1 = Uri.parse(marketLink);
							marketLaunch.setData(u1);
							activity.startActivity(marketLaunch);
							if (dialog != null)
								dialog.dismiss();
						} catch (Exception e) {
							AppUtils.logError("market", "Error launching market app full");
						}
					}
				};
			}
			if (nextActivity != null) {
				r = new Runnable() {
					@Override
					public void run() {
						try {
							activity.startActivity(nextActivity);
							dialog.dismiss();
						} catch (Exception e) {
							AppUtils.logError("class", "Error launching class for purching");
						}
					}
				};
			}
		}
		Runnable r2 = new Runnable() {
			@Override
			public void run() {
				if (dialog != null)
					dialog.dismiss();
			}
		};
		dialog.setFirstButtonAction(r);
		dialog.setSecondButtonAction(r2);
		dialog.setCancelable(true);
		dialog.show();

	}

	public static void show(Activity activity, String ult, String effid_name, final String marketLink,
							String full_version_long, String full_version_long2) {
		showWithNextActivity(activity, null, ult, effid_name, marketLink, full_version_long, full_version_long2);
	}
}
