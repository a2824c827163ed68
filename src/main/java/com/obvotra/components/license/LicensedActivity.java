package com.obvotra.components.license;

import com.obvotra.components.activities.BaseActivity;

/** to be extended by all activities that want to add a license check */
public abstract class LicensedActivity extends BaseActivity {

	/** called when license validation is successfully done */
	public abstract void onLicenseGranted();
}
