/*
 * Runs a Play licensing check for a LicensedActivity and reports the outcome back to it.
 * startLicenseCheck either grants at once or creates a manager, sets its activity and calls
 * runCheck. runCheck shows a progress dialog, builds a LicenseChecker with a ServerManagedPolicy
 * and starts an asynchronous check. The inner LicenseCallback then dismisses the dialog and either
 * calls onLicenseGranted or shows an Exit/Retry dialog. The callback shares the activity field
 * with the outer instance, so activity must be set before runCheck runs.
 */
package com.obvotra.components.license;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.obvotra.components.AppResources.StringIds;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.utils.AppUtils;

import java.util.Random;

public class LicenseManager {

	/** the activity in use. It has to extend LicensedActivity */
	public LicensedActivity activity = null;

	/** contains all callbacks */
	private LicenseCallback callback;

	/** checker which interacts with Google servers */
	private LicenseChecker checker;

	/** small dialog to indicate that checking is being done */
	private ProgressDialog progressDialog;

	/**
	 * Static, so all instances share one array, and each new instance overwrites it with fresh
	 * random bytes.
	 */
	private static byte[] salt = new byte[20];

	/** current pending instance */
	private LicenseManager pendingLicense = null;

	public Intent resultIntent = null;

	public Class<?> targetClass = null;

	/**
	 * Starts empty and is only read when the result is NOT_LICENSED, as the input to
	 * Encryptor.encrypt.
	 */
	public String encryptionKey;

	/** initialize the salt */
	private LicenseManager () {
		encryptionKey = "";
		Random r = new Random();
		for (int i = 0; i < salt.length; i++) {
			// The cast to byte keeps only the low eight bits of the computed int.
			salt[i] = (byte) (r.nextInt() / 1000 % 256 - 128);
		}
	}

	/**
	 * start license checking with full instance. Grants the license directly if full is false
	 */
	public static void startLicenseCheck(LicensedActivity activity, boolean full) {
		// With full false no checker or dialog is created, and the grant callback runs
		// synchronously on the caller's thread.
		if (full) {
			LicenseManager lic = newInstance();
			lic.activity = activity;
			lic.runCheck();
		} else {
			activity.onLicenseGranted();
		}
	}

	/**
	 * returns a new instance
	 */
	public static LicenseManager newInstance () {
		LicenseManager l = new LicenseManager();
		return l;
	}

	/**
	 * starts the check sequence
	 */
	public void runCheck() {
		try {
			// The dialog is indeterminate and not cancelable. If the window token is bad, the
			// exception is logged and the check still goes on without a new dialog.
			progressDialog = ProgressDialog.show(activity,
					null,
					activity.getString(StringIds.testing_license),
					true, false);
		} catch (WindowManager.BadTokenException e) {
			AppUtils.logError("license", "Bad token: is your activity running?? " + activity);
		}
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

		//initialize the objects
		callback = new LicenseCallback();
		checker = new LicenseChecker(activity, new ServerManagedPolicy(activity,
				new LicenseObfuscator(
						salt,
						activity.getString(StringIds.app_name),
						deviceId)),
						"YOUR_BASE64_LICENSE_PUBLIC_KEY");
		activity.setProgressBarIndeterminateVisibility(true);
		// Returns at once, and the outcome arrives later through one of the callback methods.
		checker.checkAccess(callback);
	}

	/**
	 * callback class
	 */
	private class LicenseCallback implements LicenseCheckerCallback {

		/**
		 * if certain errors take place, asks the user to retry
		 */
		public void showErrorDialog(String text) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setTitle(StringIds.license_check);
			dialog.setCancelable(false);
			dialog.setMessage(text);
			dialog.setPositiveButton(
					StringIds.exit,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
							activity = null;
							pendingLicense = null;
						}
					});
			// Retry calls runCheck on this same manager, which builds a new dialog and checker.
			// This only works while activity is still set.
			dialog.setNeutralButton(StringIds.retry,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							runCheck();
						}
					});
			dialog.show();
		}

		/**
		 * notifies the activity if access is allowed
		 */
		public void allow(int policyReason) {
			if (activity.isFinishing()) {
				activity = null;
				pendingLicense = null;
				// Don't update UI if Activity is finishing.
				return;
			}

			// RETRY is treated here as a grant, the same as LICENSED.
			if ((policyReason == Policy.LICENSED) || (policyReason == Policy.RETRY)) {
				// Should allow user access.
				activity.onLicenseGranted();
				activity = null;
				pendingLicense = null;
				progressDialog.dismiss();
			}
			// activity is cleared on every path through allow, so this manager cannot run another
			// check afterwards.
			activity = null;
		}

		/**
		 * if access is not allowed, shows the error message
		 */
		public void dontAllow(int policyReason) {
			// activity is not cleared here (except when finishing), so the Retry button can still
			// reach runCheck.
			progressDialog.dismiss();

			if (activity.isFinishing()) {
				activity = null;
				pendingLicense = null;
				// Don't update UI if Activity is finishing.
				return;
			}

			if (policyReason == Policy.RETRY) {
				showErrorDialog(activity.getString(StringIds.license_check_retry));
				// The offline dialog is shown on top of the retry dialog, not instead of it.
				if (!InternetUtils.isInternetAvailable(activity)) {
					InternetUtils.showNoInternetDialog(activity);
				}
			} else if (policyReason == Policy.NOT_LICENSED) {
				resultIntent = new Intent();
				// Stores the encrypted key under "l_c" and the current time in milliseconds under
				// "l_t".
				resultIntent.putExtra("l_c", Encryptor.encrypt(encryptionKey));
				resultIntent.putExtra("l_t", System.currentTimeMillis());
				showErrorDialog(activity.getString(StringIds.license_check_error));
			}
		}

		/**
		 * If there is an error, shows a message here
		 */
		public void applicationError(int errorCode) {
			progressDialog.dismiss();

			if (activity.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			// The license_error string is expected to hold a single integer format placeholder for
			// errorCode.
			String result = String.format(activity.getString(StringIds.license_error), errorCode);
			showErrorDialog(result);
		}
	}
}
