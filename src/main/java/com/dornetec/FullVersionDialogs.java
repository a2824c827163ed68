/*
 * Shows the full version prompt through FullVersionDialog, with the store URL from AppConfig.
 * showFullVersionDialog is the plain case with no thumbnail or title. template_s picks the
 * template headline used for locked banners, and the body joins three feature lines, each starting
 * with an asterisk and separated by blank lines.
 */
package com.dornetec;

import android.app.Activity;

import com.obvotra.components.dialogs.FullVersionDialog;
import com.obvotra.components.utils.AppConfig;

public class FullVersionDialogs {


	public static void showFullVersionDialog(Activity activity) {
        showFullVersionDialogFor(activity, null, null, false);
	}


    public static void showFullVersionDialogFor(Activity activity, String thumb_url, String effid_name, boolean template_s) {
        String first_s = template_s ? activity.getString(R.string.get_full_version_template) : activity.getString(R.string.get_full_version2);
        FullVersionDialog.show(activity, thumb_url, effid_name, AppConfig.dornetecFullMarketUrl, first_s,
                "* " + activity.getString(R.string.get_full_version_1700) +
                        "\n\n* " + activity.getString(R.string.get_full_version_noAds) +
                        "\n\n* " + activity.getString(R.string.get_full_version_presets));
    }
}
