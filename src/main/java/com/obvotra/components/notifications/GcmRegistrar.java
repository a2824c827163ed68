package com.obvotra.components.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obvotra.components.AppResources;
import com.obvotra.components.download.CachedXmlLoader;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.hash.HashUtils;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to register the application for GCM notifications.
 * Contains all the methods that manage the registration of the
 * device for notifications, the confirmation of the registration, the registration on resume of
 * the app, and the unregistration.
 */
public class GcmRegistrar {

	/**
	 * variable to store the Id used to register the application id in google
	 */
	static String senderId = "YOUR_GCM_SENDER_ID";
	
	// AtomicInteger stores an int value that may be updated atomically
	static AtomicInteger requestCounter = new AtomicInteger();
	
	/** 
	 * appContext variable that stores the application context from which the activity is initialized 
	 * Used to save the shared preferences for this activity
	 */
	static Context appContext;
	
	private static boolean notificationsEnabled;
	
	/**
	 * class used to connect and register in Google Play services
	 */
	static GoogleCloudMessaging gcm;
	
	/**
	 * The package of the context register() was last given.
	 */
	private static String packageName;

	
	/**
	 * Holds the id last read from preferences or returned by GCM; the worker runnables read it
	 * from here instead of taking a parameter.
	 */
	static String registrationId;
	/**
	 * value stored in the shared preferences with the key "appindevice_id"
	 * obtained when the register is on the server, shows the id of the application on the devices
	 */
	static String appInDeviceId;

	/**
	 * static method to obtain the device id hashing some steady values of the device 
	 * @param context the current context
	 * @return String the device id 
	 */
	@SuppressLint("NewApi")
	public static String getDeviceId(Context context) { 
		String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String device_serial = "zz";
		// Build.SERIAL exists only from API level 9, so older devices use the fixed "zz" suffix
		// and the hash varies only with ANDROID_ID.
		if (AppConfig.sdkVersion >= 9)
			device_serial = Build.SERIAL;
		String to_hash=device_id+device_serial;

		return(HashUtils.hash(to_hash));  
	}

	
	/**
	 * Method that checks the Google Play services availability in the device
	 * If a compatible version is not found, display an error
	 * Called before the registration
	 * @param c the current context
	 * @return a boolean with the state of the Google Play availability
	 */
	public static boolean checkPlayServices(final Context c) {
		AppUtils.logDebug("GCMNotifications", "Context to check play services availability "+c);
		int result = 0;
		// With a null context the result stays 0, which equals ConnectionResult.SUCCESS, so the
		// check reports services as available.
		if (c!= null)
			result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
		final int resultCode = result;

		boolean found = true;

		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				
				if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED 
						|| resultCode == ConnectionResult.SERVICE_DISABLED) { 
					
					SharedPreferences prefs= c.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
					// This flag is set by the dialog's "don't show again" button. Once it is true
					// the check returns false at once, without showing the dialog or logging.
					boolean playservices_error = prefs.getBoolean("GPS_problem", false);
					if (playservices_error)
						return false;
					
					// The dialog is offered only for an outdated or disabled services package, and
					// only when the context is an Activity. It is posted to the UI thread because
					// the check may run elsewhere.
					if (c instanceof Activity)
						((Activity)c).runOnUiThread(new Runnable() {
							public void run() {
								showPlayServicesErrorDialog(c, resultCode);
							}
						});
					
				}
				AppUtils.logError("GCMNotifications", "This device is not supported, but is user recoverable.");

			} else {
				AppUtils.logError("GCMNotifications", "This device is not supported."); 
			}
			found= false;

		}

		return found;
	}
	
	/**
	 * Shows an alert dialog to the user about the problem with google play services
	 * @param c the current context
	 * @param statusCode the status of google play services
	 */
	protected static void showPlayServicesErrorDialog(final Context c, final int statusCode) {
		AlertDialog.Builder bld = new AlertDialog.Builder(c);
		
		String title = c.getString(AppResources.StringIds.gps_error_title);
		String message = c.getString(AppResources.StringIds.gps_error_message);
		
		if (!title.equals(""))
			bld.setTitle(title);
		
		bld.setMessage(message);
		bld.setPositiveButton(c.getString(AppResources.StringIds.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends the resolution intent for the status code; a cancelled intent is ignored
				// and the dialog simply closes.
				try {
					// Dialog with fix for the Google play
					GooglePlayServicesUtil.getErrorPendingIntent(statusCode, c, 9000).send();
				} catch (PendingIntent.CanceledException e) { }

			}
		});

		bld.setNeutralButton(c.getString(AppResources.StringIds.cancel), null);

		bld.setNegativeButton(c.getString(AppResources.StringIds.dont_show_again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = c.getApplicationContext().getSharedPreferences("hinter", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("GPS_problem",true);
				edit.commit();
			}
		});

		AppUtils.logDebug("GCMNotifications", "Showing alert dialog: " + message);
		bld.show();
	}

	/**
	 * Stores the context in appContext, gets connected with gcm,
	 * checks if the gcm registration id is already stored and registers the application if not found
	 * @param context
	 */
	public static void register(Context context) {
		if (context != null) {
			// A null context keeps the appContext and packageName from an earlier call, and
			// getPrefs below needs the context.
			appContext = context.getApplicationContext();
			packageName = context.getPackageName();
		}

		// test if notifications are enabled
		notificationsEnabled = SettingsFragment.areNotificationsEnabled(appContext);
		if (!notificationsEnabled) {
			registrationId = getRegistrationId(appContext);
			// Notifications were turned off while an id is still stored, so the device is removed
			// from the server on a new thread.
			if (!registrationId.equals("")) {
				unregister(appContext);
				AppUtils.logError("GCMNotifications", "Notifications disabled and regid not empty");
				if (AppConfig.debugNotifications)
					AppUtils.logError("GCMNotifications","regid "+registrationId);
			}
			// The unregister thread still reads appContext, so it is kept while that thread runs.
			if (registrationId.equals("")) {
				AppUtils.logDebug("GCMNotifications","6 mAppContext to null"); 

				appContext = null;
			}
			return;
		} 

		if (checkPlayServices(context)) {

			gcm = GoogleCloudMessaging.getInstance(appContext);
			registrationId = getRegistrationId(appContext);
			appInDeviceId = getAppInDeviceId(appContext);

			if (AppConfig.debugNotifications){
				AppUtils.logError("GCMNotifications","regid "+registrationId);
				AppUtils.logError("GCMNotifications","aid "+appInDeviceId);
				if (context instanceof Activity)
					Toast.makeText(context,"Aid: "+appInDeviceId, Toast.LENGTH_LONG).show();
			}

			if (registrationId.equals("")) {
				AppUtils.logError("GCMNotifications", "Notifications enabled and reg_id empty");
				if (context != null && context instanceof Activity) {
					// An AsyncTask must be executed on the UI thread, so registerRunnable is
					// posted there instead of calling registerInBackground directly.
					appContext = context.getApplicationContext();
					((Activity)context).runOnUiThread(registerRunnable);
				}
				else
					AppUtils.logDebug("GCMNotifications", "PROBLEMS!! Notifications enabled, reg_id empty and activity null");
			}
			else if (notificationsEnabled && !isRegistrationConfirmed()) {
				appContext = context.getApplicationContext();
				AppUtils.logDebug("GCMNotifications", "Notifications enabled, reg_id not empty but server confirmation not found");
				// registerWithServer makes blocking network calls, so confirmation runs on a plain
				// thread.
				new Thread(confirmRegistrationRunnable).start();
			}

		} else {
			AppUtils.logError("GCMNotifications", "No valid Google Play Services found.");
		}
	}

	/**
	 * Retrieves the aid( application id in the devices) from the shared preferences
	 * @param context
	 * @return the aid stored in the shared preferences getPrefs
	 */
	public static String getAppInDeviceId(Context context) {
		final SharedPreferences prefs= getPrefs(context);

		String apps_id = prefs.getString("appindevice_id", "");	
		
		if (apps_id.equals("")) {
			AppUtils.logInfo("GCMNotifications", "AppInDeviceID not found.");
			apps_id = "";
		}else{
			AppUtils.logInfo("GCMNotifications", "AppInDeviceID " + apps_id);
		}
		// return apps id
		return apps_id;
	}

	/**
	 * Retrieves the registration ID from the shared preferences of {@link #packageName},
	 * if the current version of the application is different from the
	 * version stored in the shared preferences it returns an empty regid
	 * @param context
	 * @return the regid stored in the shared preferences getPrefs
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences prefs= getPrefs(context);

		String registrationId = prefs.getString("registration_id", "");	
		
		if (registrationId.equals("")) {
			AppUtils.logInfo("GCMNotifications", "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, the registration id is not used
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = AppUtils.getVersionCode(context);
		// Because the default is Integer.MIN_VALUE, a missing stored version never matches a real
		// version code, so such an id counts as absent. After any app update the id reads as ""
		// and register() obtains a new one.
		if (registeredVersion != currentVersion) {
			AppUtils.logInfo("GCMNotifications", "App version changed.");
			return "";
		}
		AppUtils.logInfo("GCMNotifications", "Registration id " + registrationId);
		// return registration id
		return registrationId;
	}

	/**
	 * @param context
	 * @return The Shared preferences of {@link #packageName}
	 */
	static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/**
	 *  runnable that calls the method registerInBackground()
	 */
	private static Runnable registerRunnable= new Runnable() {
			public void run() {
				registerInBackground();
			}
		};
		
	/**
	 * Registers the application with the google cloud messaging internally
	 * Uses a new asynchronous task with 3 functions implemented
	 * the execute function starts the register_device function in a separated thread
	 */
	private static void registerInBackground() {
		new AsyncTask(){
			// when the register_device function finishes it call the onPostExecute function
			protected Object doInBackground(Object[] params) {
				// The returned message reaches onPostExecute on the UI thread, which then clears
				// appContext.
				return register_device((Void[])params);
			}
			protected void onPostExecute(Object result) {
				//call onPostExecute for UI activities
				onRegistrationFinished((String)result);
			}
			/**
			 * async function to register the device
			 * if the registration process was successful it calls the registerWithServer function
			 * to send the registration_id to the 3rd party servers
			 * @return the status of the registration
			 */
			protected String register_device(Void... params) {
				String msg = "";

				if(appContext == null)
					AppUtils.logError("GCMNotifications","1NULL mAppContext");
				if(gcm == null)
					gcm = GoogleCloudMessaging.getInstance(appContext);

				if(appContext == null)
					AppUtils.logError("GCMNotifications","2NULL mAppContext");
				// gcm.register blocks on the network, which is why it runs inside doInBackground.
				try {
					// gcm.register() is synchronous and returns after gcm yields a registration ID
					registrationId = gcm.register(senderId);

					msg = "Device registered, registration ID=" + registrationId;

					AppUtils.logInfo("GCMNotifications", "Device registered, registration ID=" + registrationId);
					
					if(appContext == null)
						AppUtils.logError("GCMNotifications","3NULL mAppContext");
				} catch (SecurityException s) {

					AppUtils.logException(s);
					AppUtils.logErrorWithThrowable("GCMNotifications", "Security exception " + msg, s);
					AppUtils.logDebug("GCMNotifications","7 mAppContext to null");
					
					// Nothing is saved on failure, so the next register() still finds an empty id
					// and starts the registration over.
					appContext = null;
					return "";

				} catch (IOException ex) {
					AppUtils.logException(ex);
					AppUtils.logErrorWithThrowable("GCMNotifications", "IO exception " + msg, ex);
					AppUtils.logDebug("GCMNotifications","8 mAppContext to null");
					appContext = null;
					return "";
				}

				boolean correct;

				try {
					correct = registerWithServer(appContext,registrationId);

					if(appContext == null)
						AppUtils.logError("GCMNotifications","4NULL mAppContext");
					// The id is saved even when the server did not confirm it. The next register()
					// then finds a non-empty, unconfirmed id and retries only the server step
					// through confirmRegistrationRunnable.
					saveRegistrationId(appContext,registrationId);
					if(appContext == null)
						AppUtils.logError("GCMNotifications","5NULL mAppContext");
					if (correct)
						saveRegistrationConfirmed();
				}
				catch (Exception e) {
					msg = "Error :" + e.getMessage();
					AppUtils.logErrorWithThrowable("GCMNotifications", "error: "+e.getMessage(), e);
				}
				return msg;
			}

			//Called when the registration is finished.
			protected void onRegistrationFinished(String msg) {
				AppUtils.logDebug("GCMNotifications","MSG "+msg);
				AppUtils.logDebug("GCMNotifications","9 mAppContext to null");
				appContext = null;
			}
		}.execute(new Void[]{null, null, null});
	}

	/**
	 * Registers the application with 3rd party servers.
	 * Gets the notification server web address, if is null returns false
	 * Gets the package name for check getAppIdForPackage to be on the var app_id
	 * @param context
	 * @param registrationId
	 * @return whether the server confirmed the registration
	 */
	private static boolean registerWithServer(Context context, String registrationId) {

		String notif_server = ServerManager.getNotifServer(context);
		if (notif_server == null) {
			AppUtils.logError("GCMNotifications","Not registering to server, notification server not valid");
			return false;
		}

		String base_url = notif_server + "/devices/create_mobile/1";

		// The SDK level is zero-padded to two digits: API 9 gives "09_" plus the hash and API 23
		// gives "23_" plus the hash. unregisterFromServer builds the same token for its
		// is_registered check.
		String device_token = String.format("%02d",Build.VERSION.SDK_INT) + "_" +getDeviceId(appContext);
		String device = "";
		device = (Build.MANUFACTURER+"-"+Build.MODEL).replaceAll(" ","-");

		String uri;
		
		String app_id = getAppIdForPackage(context.getPackageName());
		
		AppUtils.logDebug("GCMNotifications", "app_id: "+app_id);
		
		String platform = "android";

		String lang = AppUtils.getLocaleCode(context);

		String version="0";

		try {
			context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			version = AppUtils.getVersionCode(context) + "";
		} catch (PackageManager.NameNotFoundException e) {
			AppUtils.logError("GCMNotifications","package info problem");
		}

		uri = base_url + "?device_token=" + device_token + "&device=" + device + "&platform=" + platform +
				"&app_id=" + app_id + "&version="+version+"&lang="+lang+"&reg_id="+registrationId;
		AppUtils.logInfo("GCMNotifications","uri "+uri);


		String success = null;

		int aid = 0;

		try {
			success = new CachedXmlLoader().fetchUrl(uri);

			if (success.toString().startsWith("error")) {
				final String error= success.toString();
				AppUtils.logError("GCMNotifications","Notification reg error: "+ error);
				if (AppConfig.debugLogging && context instanceof Activity) {
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context, error,Toast.LENGTH_LONG).show();
						}
					});
				}
			} else if (success != null && success.length()>3) {
				// The first three characters of the reply are skipped and the rest is parsed as
				// the aid, so a reply of "xxx42" yields 42. A reply of three characters or fewer
				// leaves aid at 0.
				aid = Integer.parseInt(success.substring(3));
			}
		}
		catch (NumberFormatException ex) {
			AppUtils.logErrorWithThrowable("GCMNotifications","Invalid aid " + success.substring(3), ex);
		}

		// store appInDeviceId
		if ( aid > 0)
			 appInDeviceId = Integer.toString(aid);
		else
			appInDeviceId = "";

		// A zero, negative or unparsable aid becomes an empty string above, so this overwrites any
		// aid saved earlier.
		saveAppInDeviceId(context,appInDeviceId);

		if (AppConfig.debugNotifications){
			AppUtils.logDebug("GCMNotifications", "Registration device token " + device_token);
			AppUtils.logDebug("GCMNotifications", "Registration reg id " + registrationId);
			AppUtils.logDebug("GCMNotifications", "Registration aid " + appInDeviceId);
			if (context instanceof Activity)  {
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(context, "Registration aid "+appInDeviceId,Toast.LENGTH_LONG).show();
					}
				});
		}
		}

		// check on the server if the device was properly stored
		String check_url = ServerManager.getNotifServer(context) + "/devices/is_registered";
		String checkuri = check_url + "/"+registrationId + "/" + device_token;
		String check = new CachedXmlLoader().fetchUrl(checkuri);
		JSONObject json;
		try {
			json = new JSONObject(check);
			if (json != null) {
				// Only a JSON reply with "found" true confirms the registration. A reply that is
				// not JSON is logged and yields false.
				boolean found = json.getBoolean("found");
				if (found) {
					if (AppConfig.debugNotifications)
						AppUtils.logDebug("GCMNotifications","Registration confirmed");
					AppUtils.logDebug("GCMNotifications","1 mAppContext to null");
					return true;
				}
				else {
					if (AppConfig.debugNotifications)
						AppUtils.logDebug("GCMNotifications","Server failed to confirm registration");
				}

			}
		} catch (JSONException e) {
			AppUtils.logException(e);
		}
		return false;
	}

	/**
	 * saves to the shared preferences of the package name the aid of the app in the devices
	 * @param context
	 * @param aid
	 */
	private static void saveAppInDeviceId(Context context,String aid) {

		SharedPreferences prefs = getPrefs(context);

		AppUtils.logInfo("GCMNotifications", "Saving appInDeviceId " + aid);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("appindevice_id", aid);
		editor.commit();
	}

	/**
	 * @param appPackage
	 * @return the app id that is used to register the notifications on the server
	 */
	private static String getAppIdForPackage(String appPackage) {
		
		// Packages not listed below are sent with app_id "0".
		String app_id = "0";
		
		
		AppUtils.logDebug("GCMNotifications", "notif package name "+appPackage);
		// With debugNotifications on, the full editions of photomontager and superphoto register
		// under separate ids.
		if (appPackage.equals("com.dornetec"))
			app_id = "5";
		else if(appPackage.equals("com.superbannerfull"))
			app_id = "6";  
		else if(appPackage.equals("com.photomontager"))
			app_id = "8";  
		else if(appPackage.equals("com.photomontagerfull"))
			if (AppConfig.debugNotifications) {
				app_id = "10";
				AppUtils.logDebug("GCMNotifications", "notif reg photomontager development ");
			}
			else app_id = "9";
		else if(appPackage.equals("com.superphoto"))
			app_id = "11";  
		else if(appPackage.equals("com.superphotofull"))
			if (AppConfig.debugNotifications) {
				app_id = "13";
				AppUtils.logDebug("GCMNotifications", "notif reg superphoto development ");
			}
			else
				app_id = "12";
		else if(appPackage.equals("com.obvotra.pixanimator"))//PixAnimator  
			app_id = "14";
		else if(appPackage.equals("io.zentevan.pixslider"))//PixSlider
			app_id = "103";
		else if(appPackage.equals("com.photofacer"))//photofacer
			app_id = "16";
		else if(appPackage.equals("com.photofacerfull"))//photofacer full
			app_id = "17";
		else if(appPackage.equals("com.paintle"))//paintle
			app_id = "19";
		else if(appPackage.equals("com.paintlefull"))//paintle full
			app_id = "20";
		else if(appPackage.equals("io.zentevan.supervideo"))
			app_id = "79";
		
			return app_id;
	}

	/**
	 * Stores the GCM registration id in the application's {@link SharedPreferences}
	 * @param context 
	 * @param app_id the registration id that the application will store
	 */
	static void saveRegistrationId(Context context, String app_id) {
		final SharedPreferences prefs = getPrefs(context);
		int appVersion = AppUtils.getVersionCode(context);
		AppUtils.logInfo("GCMNotifications", "Saving regId " + app_id + " on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", app_id);
		editor.putInt("appVersion", appVersion);
		// Every save resets the confirmation flag to "no". saveRegistrationConfirmed must
		// therefore run after this call, never before, or its "yes" is overwritten.
		editor.putString("IS_REGISTERED_CONFIRMATED", "no");
		editor.commit();
	}
	
	/**
	 * called when unregistering
	 * Clears the registration id and resets the "IS_UNREGISTERED_CONFIRMATED" value in the App shared preferences
	 * @param context
	 */
	static void clearRegistration(Context context) {
		final SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", "");	
		editor.putString("IS_UNREGISTERED_CONFIRMATED", "no");
		editor.commit();

	}
	
	/**
	 * called when the server confirmed the registration
	 * Saves the "IS_REGISTERED_CONFIRMATED" value to the App shared preferences
	 * the preferences are from the general App scope
	 */
	protected static void saveRegistrationConfirmed() {
		SharedPreferences prefs = getPrefs(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("IS_REGISTERED_CONFIRMATED","yes");
		AppUtils.logDebug("GCMNotifications", "registration confirmed");
		// apply writes asynchronously, unlike the commit used by the other savers.
		editor.apply();
	}


	/**
	 * Get the value of the confirmation of the registration in 3rd party servers 
	 * if the value can't be found it mean that the confirmation could not be done
	 * @return boolean of the value (true = exisits confirmation)
	 */
	protected static boolean isRegistrationConfirmed() {
		SharedPreferences prefs = getPrefs(appContext);

		// A missing key counts as "no", so a device that never saved a confirmation reads as
		// unconfirmed.
		boolean confirmed = prefs.getString("IS_REGISTERED_CONFIRMATED", "no").equals("yes");

		return confirmed;
	}


	/**
	 * Calls the runnable to check the registration status
	 * @param activity
	 */
	public static void registerOnResume(Activity activity) {
		appContext = activity.getApplicationContext();
		new Thread(reRegisterRunnable).start();	
	}

	/**
	 * Runnable to check the registration confirmation and the status of the notifications
	 * In case the registration could not be done, it does it again
	 */
	static Runnable reRegisterRunnable = new Runnable() {
		public void run() {
			String reg_id = getRegistrationId(appContext);
			// An empty id, whether never saved or invalidated by an app update, triggers a full
			// GCM registration. Otherwise the stored id is sent to the server again.
			if (reg_id.equals("")){
				registerInBackground();
			}
			else { 
				boolean correct = registerWithServer(appContext, reg_id);
				saveRegistrationId(appContext, registrationId);
				if (correct)
					saveRegistrationConfirmed();
				AppUtils.logDebug("GCMNotifications", "3 mAppContext to null");
			}
		}
	};
	
	/**
	 * Runnable to confirm registration
	 * Saves the registration confirmation
	 */
	private static Runnable confirmRegistrationRunnable = new Runnable() {
		public void run() {
			boolean correct = registerWithServer(appContext,registrationId);	
			if (correct) {
				saveRegistrationConfirmed();
			}
		}
	};
	
	/**
	 * Function using the unregisterRunnable to unregister the device from the server in a new thread
	 * @param context
	 */
	public static void unregister(Context context) {
		appContext = context.getApplicationContext();	
		new Thread(unregisterRunnable).start();
	}
	
	/**
	 * Runnable for unregister device in 3rd party services
	 * Calls the clearRegistration method to clear the stored registration
	 * Unregisters and checks if the device was unregistered from the server
	 */
	static Runnable unregisterRunnable= new Runnable() {
		public void run() {
			//Unregister from server
			String reg_id = getRegistrationId(appContext);
			if (reg_id.equals(""))
			{
				AppUtils.logDebug("GCMNotifications", "4 mAppContext to null");
				appContext = null;
			}
			else
			{
				boolean correct = unregisterFromServer(appContext,reg_id);
				// The local id is cleared even when the server did not confirm the removal. Only
				// IS_UNREGISTERED_CONFIRMATED records the outcome.
				clearRegistration(appContext);
				if (correct)
					saveUnregistrationConfirmed();
				ServerManager.clearNotifServer(appContext);
				AppUtils.logDebug("GCMNotifications", "5 mAppContext to null");
			}
		}
	};

	/**
	 * Saves the "IS_UNREGISTERED_CONFIRMATED" value to the App shared preferences
	 */
	protected static void saveUnregistrationConfirmed() {
		SharedPreferences prefs = getPrefs(appContext);
		SharedPreferences.Editor editor = prefs.edit();
        editor.putString("IS_UNREGISTERED_CONFIRMATED","yes");
        AppUtils.logDebug("GCMNotifications", "unregistration confirmed");
		editor.commit();
	}

	/**
	 * Unregisters the device from the server
	 * sends the web request attaching the registration id
	 * Then checks is the unregister process was successful returns true or false
	 * @param context
	 * @param regId
	 * @return boolean of the correctness of unregistering process
	 */
	private static boolean unregisterFromServer(Context context, String regId) {
		String base_url = ServerManager.getNotifServer(context)+"/devices/delete_mobile/1";

		String uri = base_url+"?reg_id="+regId;
		
		new CachedXmlLoader().fetchUrl(uri);
		
		JSONObject json;
		try {
			//check
			String check_url = ServerManager.getNotifServer(context)+"/devices/is_registered";

			if (appContext == null && context != null) 
				appContext = context.getApplicationContext();

			String device_token = String.format("%02d",Build.VERSION.SDK_INT) + "_" +getDeviceId(appContext);
			String checkuri = check_url + "/"+regId + "/" + device_token;
			String check = new CachedXmlLoader(context).fetchUrl(checkuri);
			json = new JSONObject(check);
			if (json != null) {
				boolean found = json.getBoolean("found");
				// Success means the server no longer finds this id and token pair. A reply that is
				// not JSON, or any other exception, gives false.
				if (!found) {
					return true;
				}

			}
		} catch (JSONException e) {
			AppUtils.logException(e);
		} catch (Exception e) {
			AppUtils.logException(e);
		}

		return false;
	}

}
