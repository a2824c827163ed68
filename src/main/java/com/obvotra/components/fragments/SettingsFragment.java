/*
 * Builds and drives the settings screen. onCreate copies feature flags from the fragment
 * arguments, and onCreateView then inflates the layout and binds each row and control to a field.
 * It then runs one setup method per setting: each chooses its row's visibility, loads the saved
 * value from the default SharedPreferences and installs a listener that writes changes back.
 * Several rows appear only for certain package names or when AppConfig.debugLogging is set. Static
 * helpers read the same preference keys for the rest of the app, and restoreDebugAndServerPrefs
 * reapplies the debug flags and server choices to AppConfig and ServerManager without the screen.
 */
package com.obvotra.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.R;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.PolicyDialogHelper;
import com.obvotra.components.download.InternetUtils;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.notifications.GcmRegistrar;
import com.obvotra.components.notificationsAmazon.AdmRegistrar;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppInviteHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuItems;

/**
 * Handles the actions and data displayed in the Settings page
 *
 */
public class SettingsFragment extends BaseProgressFragment{

	/**
	 * Filled from the arguments Bundle in readArguments during onCreate. These two decide the last
	 * step of onCreateView: with neither set the HD row is hidden, otherwise the full-version row
	 * is.
	 */
	private boolean fullVersion;
	private boolean appSubscription;
	/**
	 * Defaults to true when the argument is absent; false hides the like-us row and leaves it
	 * without a click listener.
	 */
	private boolean hasFbPage;
	/**
	 * Read only by setupHd to decide whether the HD row is shown at all.
	 */
	private boolean hdEnabled;
	private boolean imageFormatEnabled;
	private boolean offlineModeEnabled;

	/**
	 * Root of the inflated layout; every findViewById in this class searches it, and both padding
	 * paths pad its settings_layout child.
	 */
	private View settingsView;

	private FrameLayout notificationsRow;
	private FrameLayout notifyWhenDoneRow;
	private FrameLayout savePhotoRow;
	private FrameLayout fullVersionRow;
	private FrameLayout clearCacheRow;
	private FrameLayout feedbackRow;
	private FrameLayout inviteRow;
	private FrameLayout likeUsRow;
	private FrameLayout rateRow;
	private FrameLayout policyRow;
	private FrameLayout helpVideoRow;
	private FrameLayout hdRow;
	private FrameLayout imageFormatRow;
	private FrameLayout apiRow;
	private FrameLayout offlineModeRow;
	private FrameLayout sendAppUsageRow;

	private RelativeLayout changeThumbnailRow;

	private TextView rateText;

	private ToggleButton notificationsToggle;
	private ToggleButton notifyWhenDoneToggle;
	private ToggleButton savePhotoToggle;

	private CheckBox hdCheckBox;
	private CheckBox offlineModeCheckBox;
	private CheckBox sendAppUsageCheckBox;
	private Spinner imageFormatSpinner;

	private ImageView defaultThumbImage;

	/**
	 * Replaced on each enableNotificationsDelayed call. It is created on the thread that calls
	 * that method, which for the callers here is the UI thread, so its delayed runnable touches
	 * views on that thread.
	 */
	private Handler handler;

	/**
	 * Debug-only server pickers; populateServerSpinner fills each one and hides its row unless
	 * AppConfig.debugLogging is set.
	 */
	private Spinner apiSpinner;
	private Spinner lbSpinner;
	private Spinner assetsSpinner;
	private Spinner searchSpinner;
	private Spinner renderSpinner;
	private Spinner cdnSpinner;
	private Spinner notifSpinner;

	/**
	 * Captured in onCreateView and reused by onConfigurationChanged to read the current display
	 * width.
	 */
	private Display display;

	/**
	 * The index into this array is what is stored under the thumbImage preference and what
	 * ThumbAdapter shows at each list position. Reordering or removing entries changes which image
	 * a saved index points to, and a saved index must stay within 0..6.
	 */
	private final int[] thumbDefaultImages = {R.drawable.default_random,
			R.drawable.default_girl, R.drawable.default_city,
			R.drawable.default_parrot, R.drawable.default_oldcar,
			R.drawable.default_fruit, R.drawable.default_rose};

	private Spinner thumbSizeSpinner;

	/**
	 * Holds the no-internet dialog opened by dialogRunnable so onPause can dismiss it; the
	 * thumbnail picker keeps a separate field of the same name inside its own click listener.
	 */
	private CustomDialog thumbDialog = null;

	/**
	 * Posted with runOnUiThread from the notifications toggle. The null check skips the dialog
	 * when the fragment is no longer attached to an activity by the time the runnable runs.
	 */
	protected Runnable dialogRunnable = new Runnable() {
		public void run() {
			if (getActivity() != null)
				thumbDialog = InternetUtils.showNoInternetDialog(getActivity());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Flags are read here, before onCreateView, because the setup methods and the final
		// visibility check depend on them.
		readArguments();
	}

	@Override
	public void onPause() {
		// Dismisses the dialog before pausing so it does not stay on screen over a fragment that
		// is no longer in front.
		if (thumbDialog != null) thumbDialog.dismiss();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// For phablets or landscape, the padding is 10% of the display width on each side; a width
		// of 1080 gives 108 left and right. Unlike onCreateView, this path also resets the padding
		// to 0, so rotating a phone back to portrait removes it.
		int dw = AppUtils.getDisplayWidth(display);

		if (AppUtils.isPhablet(getActivity()) || AppUtils.isLandscape(getActivity())) {
			int p = Math.round(dw*0.1f);
			settingsView.findViewById(R.id.settings_layout).setPadding(p, 0, p, 0);
		} else {
			settingsView.findViewById(R.id.settings_layout).setPadding(0, 0, 0, 0);
		}

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the container adds the view once it is returned.
		settingsView = inflater.inflate(R.layout.settings, container, false);

		WindowManager wm = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		int dw = AppUtils.getDisplayWidth(display);

		// Same 10% rule as onConfigurationChanged, but it only adds padding; when the condition is
		// false the layout's own padding is left as it is.
		if (AppUtils.isPhablet(getActivity()) || AppUtils.isLandscape(getActivity())) {
			int p = Math.round(dw*0.1f);
			settingsView.findViewById(R.id.settings_layout).setPadding(p, 0, p, 0);
		}

		// Every view is bound before any setup method runs, because the setup methods dereference
		// these fields directly.
		savePhotoToggle = (ToggleButton) settingsView.findViewById(R.id.toggle_save_photo);
		savePhotoRow = (FrameLayout) settingsView.findViewById(R.id.setting_save_photo);

		notificationsToggle = (ToggleButton) settingsView.findViewById(R.id.toggle_notifications);
		notificationsRow = (FrameLayout) settingsView.findViewById(R.id.setting_notifications);

		notifyWhenDoneToggle = (ToggleButton) settingsView.findViewById(R.id.toggle_notifications_when_done);
		notifyWhenDoneRow = (FrameLayout) settingsView.findViewById(R.id.setting_notifications_when_done);

		fullVersionRow = (FrameLayout) settingsView.findViewById(R.id.setting_fullversion);
		clearCacheRow = (FrameLayout) settingsView.findViewById(R.id.setting_clearcache);
		feedbackRow = (FrameLayout) settingsView.findViewById(R.id.setting_sendfeedback);
		inviteRow = (FrameLayout) settingsView.findViewById(R.id.setting_invitefriends);
		likeUsRow = (FrameLayout) settingsView.findViewById(R.id.setting_likeus);
		rateText = (TextView) settingsView.findViewById(R.id.text_rate);
		rateRow = (FrameLayout) settingsView.findViewById(R.id.setting_rate);
		policyRow = (FrameLayout) settingsView.findViewById(R.id.setting_policy);
		helpVideoRow = (FrameLayout) settingsView.findViewById(R.id.setting_helpvideo);
		changeThumbnailRow = (RelativeLayout) settingsView.findViewById(R.id.setting_changethumbnail);
		defaultThumbImage = (ImageView) settingsView.findViewById(R.id.frame_default);

		hdRow = (FrameLayout) settingsView.findViewById(R.id.setting_hd);
		imageFormatRow = (FrameLayout) settingsView.findViewById(R.id.setting_imageformat);
		offlineModeRow = (FrameLayout) settingsView.findViewById(R.id.setting_offline_mode);
		sendAppUsageRow = (FrameLayout) settingsView.findViewById(R.id.setting_send_app_usage);
		hdCheckBox = (CheckBox) settingsView.findViewById(R.id.setting_checkbox_hd);
		offlineModeCheckBox = (CheckBox) settingsView.findViewById(R.id.setting_checkbox_offline_mode);
		sendAppUsageCheckBox = (CheckBox) settingsView.findViewById(R.id.setting_checkbox_send_app_usage);
		imageFormatSpinner = (Spinner) settingsView.findViewById(R.id.spinner_imageformat);

		apiRow = (FrameLayout) settingsView.findViewById(R.id.setting_localAPI);
		apiSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_api);
		lbSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_lb);
		assetsSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_assets);
		searchSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_search);
		renderSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_render);
		cdnSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_cdn);
		notifSpinner = (Spinner) settingsView.findViewById(R.id.setting_spinner_notif);

		thumbSizeSpinner = (Spinner) settingsView.findViewById(R.id.spinner_thumbSize);

		// Each setup call handles its own row independently. The HD row is the exception: setupHd
		// sets its visibility, but the check at the end of this method can still hide it.
		setupNotifications(getActivity());
		setupSavePhoto(getActivity());
		setupFeedback(getActivity());
		setupInvite(getActivity());
		setupRate(getActivity());
		setupLikeUs(getActivity());
		setupFullVersion(getActivity());
		setupPolicy((Activity) getActivity());
		setupClearCache(getActivity());
		setupHelpVideo(getActivity());
		setupChangeThumbnail((Activity) getActivity());
		setupHd(getActivity());

		setupImageFormat(getActivity());
		setupOfflineMode(getActivity());
		
		setupSendAppUsage(getActivity());

		setupLbServer(getActivity(), settingsView);
		setupApiServer(getActivity(), settingsView);
		setupNotifServer(getActivity(), settingsView);
		setupCdnServer(getActivity(), settingsView);
		setupAssetsServer(getActivity(), settingsView);
		setupSearchServer(getActivity(), settingsView);
		setupRenderServer(getActivity(), settingsView);

		setupThumbSize(getActivity());

		// Only when AppConfig.debugLogging is set does this make the debug rows visible and wire
		// them.
		setupDebugOptions();

		loadSavedThumb(getActivity());

		// Without the full version or a subscription, the HD row is hidden even if setupHd showed
		// it. With either one, the upgrade row is hidden instead, so exactly one of the two rows
		// is forced GONE.
		if (!fullVersion && !appSubscription) {
			hideHdSetting();
		} else {
			hideFullVersion();
		}

		return settingsView;
	}

	private void setupSavePhoto(final FragmentActivity activity) {
		final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(activity.getApplicationContext());
		prefs.edit();
		
		String app = AppUtils.getAppScheme(activity.getPackageName());
		// The row appears only when AppUtils.getAppScheme returns one of two fixed scheme names;
		// for any other scheme it is GONE and no listener is attached.
		if (!app.equals("dornetec") && !app.equals("pixanimator"))
			savePhotoRow.setVisibility(View.GONE);
		else {
			savePhotoRow.setVisibility(View.VISIBLE);
			// Defaults to false. The toggle is set only when the stored value is true and is
			// otherwise left unchanged.
			boolean save_photo_always = prefs.getBoolean("save_photo_always", false);
			if (save_photo_always) savePhotoToggle.setChecked(true);

			// The listener is attached after the initial setChecked, so loading the saved state
			// does not trigger a write.
			savePhotoToggle.setOnCheckedChangeListener(
	                new CompoundButton.OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        if (isChecked) {
	                            SharedPreferences.Editor editor = prefs.edit();
	                            editor.putBoolean("save_photo_always", true);
	                            AppUtils.logDebug("SettingsFragment", "save_photo_always enabled");
	                            editor.apply();
	                        } else {
	                            SharedPreferences.Editor editor = prefs.edit();
	                            editor.putBoolean("save_photo_always", false);
	                            AppUtils.logDebug("SettingsFragment", "save_photo_always disabled");
	                            editor.apply();
	                        }
	                    }
	                });
		}
	}
	
	private void setupThumbSize(FragmentActivity activity) {
		// The display labels and the internal names are parallel arrays: position i in the spinner
		// means thumbOptions[i].
		String[] thumbOptionsStrings = {getString(R.string.small), getString(R.string.medium),
				getString(R.string.normal), getString(R.string.large),
				getString(R.string.extra_large), getString(R.string.giant)};
		final String[] thumbOptions = {"SMALL", "MEDIUM", "NORMAL", "LARGE", "EXTRA_LARGE", "GIANT"};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity.getApplicationContext(), R.layout.spinner,
				thumbOptionsStrings);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		thumbSizeSpinner.setAdapter(adapter);
		final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(activity.getApplicationContext());
		// The stored value defaults to 100. The switch turns a stored size into a spinner
		// position: 60→0, 80→1, 100→2, 160→3, 280→4, 360→5, and -1 also shows position 2. Any
		// other value matches no case, so no selection is made.
		int size = prefs.getInt("thumbSize", 100);

		switch (size) {
			case -1:
				thumbSizeSpinner.setSelection(2);
				break;
			case 60:
				thumbSizeSpinner.setSelection(0);
				break;
			case 80:
				thumbSizeSpinner.setSelection(1);
				break;
			case 100:
				thumbSizeSpinner.setSelection(2);
				break;
			case 160:
				thumbSizeSpinner.setSelection(3);
				break;
			case 280:
				thumbSizeSpinner.setSelection(4);
				break;
			case 360:
				thumbSizeSpinner.setSelection(5);
				break;
		}

		thumbSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Goes from position to name to size. For example, position 3 gives "LARGE" and
				// stores 160 under thumbSize, which the switch above maps back to position 3 the
				// next time the screen opens.
				String size = thumbOptions[pos];

				int int_size;

				if (size.equals(thumbOptions[0]))
					int_size = 60;
				else if (size.equals(thumbOptions[1]))
					int_size = 80;
				else if (size.equals(thumbOptions[2]))
					int_size = 100;
				else if (size.equals(thumbOptions[3]))
					int_size = 160;
				else if (size.equals(thumbOptions[4]))
					int_size = 280;
				else if (size.equals(thumbOptions[5]))
					int_size = 360;
				else
					int_size = -1;

				// apply persists asynchronously, but later reads through the same
				// SharedPreferences see the new value at once.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("thumbSize", int_size);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}


	/**
	 * Each debug checkbox below follows one pattern. It loads from its preference, using the
	 * current AppConfig value as the default, and sets the checkbox before attaching its listener.
	 * On change it updates both the static AppConfig flag and the preference. The keys match those
	 * read in restoreDebugAndServerPrefs, so values chosen here are reapplied on a later start.
	 */
	private void setupDebugOptions() {
		if (AppConfig.debugLogging) {

			//DEBUG SERVER
			final CheckBox checkboxDebugServer = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_server);
			settingsView.findViewById(R.id.setting_debug_server).setVisibility(View.VISIBLE);

			// With no stored preference, the checkbox shows whatever the AppConfig flag currently
			// holds.
			if (getBooleanPref(getActivity(), "debug_server_pref", AppConfig.debugServer))
				checkboxDebugServer.setChecked(true);
			else
				checkboxDebugServer.setChecked(false);

			checkboxDebugServer.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugServer = isChecked;
					setBooleanPref(getActivity(), "debug_server_pref", isChecked);
				}
			});


			//DEBUG EFFECTID
			final CheckBox checkboxDebugEffid = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_effid);
			settingsView.findViewById(R.id.setting_debug_effid).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_effid_pref", AppConfig.debugEffectId))
				checkboxDebugEffid.setChecked(true);
			else
				checkboxDebugEffid.setChecked(false);

			checkboxDebugEffid.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugEffectId = isChecked;
					setBooleanPref(getActivity(), "debug_effid_pref", isChecked);
				}
			});

			//DEBUG NOTIFICATIONS
			final CheckBox checkboxDebugNotif = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_notif);
			settingsView.findViewById(R.id.setting_debug_notif).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_notif_pref", AppConfig.debugNotifications))
				checkboxDebugNotif.setChecked(true);
			else
				checkboxDebugNotif.setChecked(false);

			checkboxDebugNotif.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugNotifications = isChecked;
					setBooleanPref(getActivity(), "debug_notif_pref", isChecked);
				}
			});


			//DEBUG DIALOG
			final CheckBox checkboxDebugDialog = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_dialog);
			settingsView.findViewById(R.id.setting_debug_dialog).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_dialog_pref", AppConfig.debugDialog))
				checkboxDebugDialog.setChecked(true);
			else
				checkboxDebugDialog.setChecked(false);

			checkboxDebugDialog.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugDialog = isChecked;
					setBooleanPref(getActivity(), "debug_dialog_pref", isChecked);
				}
			});


			//DEBUG OFFLINE
			final CheckBox checkboxDebugOffline = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_offline);
			settingsView.findViewById(R.id.setting_debug_offline).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_offline_pref", AppConfig.debugOffline))
				checkboxDebugOffline.setChecked(true);
			else
				checkboxDebugOffline.setChecked(false);

			checkboxDebugOffline.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugOffline = isChecked;
					setBooleanPref(getActivity(), "debug_offline_pref", isChecked);
				}
			});


			//DEBUG LOG
			final CheckBox checkboxDebugLog = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_log);
			settingsView.findViewById(R.id.setting_debug_log).setVisibility(View.VISIBLE);

			// The logging flag has no preference behind it: the checkbox mirrors
			// AppConfig.debugLogging directly, which is true here because this block runs only
			// when it is set.
			if (AppConfig.debugLogging)
				checkboxDebugLog.setChecked(true);
			else
				checkboxDebugLog.setChecked(false);

			checkboxDebugLog.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Only the static flag changes; no preference key is written for it, and
					// restoreDebugAndServerPrefs reads none.
					AppConfig.debugLogging = isChecked;
				}
			});


			//DEBUG MEM
			final CheckBox checkboxDebugMem = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_mem);
			settingsView.findViewById(R.id.setting_debug_mem).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_mem_pref", AppConfig.debugMemory))
				checkboxDebugMem.setChecked(true);
			else
				checkboxDebugMem.setChecked(false);

			checkboxDebugMem.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugMemory = isChecked;
					setBooleanPref(getActivity(), "debug_mem_pref", isChecked);
				}
			});

			//DEBUG VIDEO
			final CheckBox checkboxDebugVideo = (CheckBox) settingsView.
					findViewById(R.id.setting_checkbox_debug_video);
			settingsView.findViewById(R.id.setting_debug_video).setVisibility(View.VISIBLE);

			if (getBooleanPref(getActivity(), "debug_video_pref", AppConfig.debugVideo))
				checkboxDebugVideo.setChecked(true);
			else
				checkboxDebugVideo.setChecked(false);

			checkboxDebugVideo.setOnCheckedChangeListener(new CompoundButton.
					OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AppConfig.debugVideo = isChecked;
					setBooleanPref(getActivity(), "debug_video_pref", isChecked);
				}
			});
		}
	}

	/**
	 * Static so restoreDebugAndServerPrefs can read the same keys without an instance; it goes
	 * through the application context.
	 */
	protected static boolean getBooleanPref(Context context, String preference, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean(preference, defaultValue);
	}

	/**
	 * Persists with apply, so the write finishes asynchronously while the in-memory value updates
	 * immediately.
	 */
	protected void setBooleanPref(Context context, String preference, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.
				getDefaultSharedPreferences(context).edit();
		editor.putBoolean(preference, value);
		editor.apply();
	}

	private void hideHdSetting() {
		hdRow.setVisibility(View.GONE);
	}

	/**
	 * Each server setup passes the row, the spinner, the ServerManager type, the parallel name and
	 * value arrays from AppConfig, the preference key and a default value. The same key, type and
	 * default triples appear in restoreDebugAndServerPrefs and must stay in step with these.
	 */
	private void setupRenderServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_render), 
				renderSpinner, "RENDER", AppConfig.renderHostNames,
				AppConfig.renderHostUrls, "server_render_pref", "get_render");
	}

	private void setupSearchServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_search), searchSpinner,
				"SEARCH", AppConfig.searchHostNames, AppConfig.searchHostUrls,
				"server_search_pref", "get_search");
	}

	private void setupAssetsServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_assets), assetsSpinner,
				"ASSETS", AppConfig.assetsHostNames, AppConfig.assetsHostUrls, 
				"server_assets_pref", "get_assets");
	}

	private void setupCdnServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_CDN), cdnSpinner,
				"CDN", AppConfig.cdnHostNames, AppConfig.cdnHostUrls, "server_cdn_pref",
                "get_cdn");
	}
	
	private void setupNotifServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_notif), notifSpinner,
				"NOTIF", AppConfig.notifHostNames, AppConfig.notifHostUrls, 
				"server_notif_pref", "get_notif");
	}
	
	private void setupApiServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_localAPI), apiSpinner,
				"API", AppConfig.apiHostNames, AppConfig.apiHostUrls, "server_api_pref",
				"get_api");
	}

	private void setupLbServer(FragmentActivity activity, View view) {
		populateServerSpinner(activity, view.findViewById(R.id.setting_server_lb), lbSpinner,
				"LB", AppConfig.lbHostNames, AppConfig.lbHostUrls, "server_lb_pref",
				"get_lb");
	}

	/**
	 * serverStrings are what the spinner shows, and servers are the values at the same positions.
	 * The two arrays must therefore be in the same order, and servers must be at least as long as
	 * serverStrings, because a selected position indexes servers directly.
	 */
	private void populateServerSpinner(final Context context, final View spinnerParent, 
			final Spinner spinner, final String type, String[] serverStrings,
			final String[] servers, final String serverPref, final String defaultPref) {

		if (AppConfig.debugLogging) {
			spinnerParent.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					context.getApplicationContext(), R.layout.spinner,
					serverStrings);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			final SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context.getApplicationContext());
			// When nothing is stored, the default value is what gets compared. The loop leaves the
			// last matching index selected, and if no entry matches, no selection is made.
			String server = prefs.getString(serverPref, defaultPref);

			for (int i=0; i<servers.length; i++) {
				String option = servers[i];
				if (server.equals(option))
					spinner.setSelection(i);
			}

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// setServer's third argument is false only when the chosen entry equals the
					// default value and true for any other choice. The chosen entry is then stored
					// so the loop above reselects it the next time.
					String server = servers[pos];
					if (server.equals(defaultPref))
						ServerManager.setServer(server, type, false);
					else {
						ServerManager.setServer(server, type, true);
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(serverPref, server);
					editor.apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		} else {
			spinnerParent.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown only when the HD argument is set. Its checked state is loaded from alwaysHD,
	 * defaulting to false, before the listener is attached.
	 */
	private void setupHd(Context context) {
		if (hdEnabled) {
			hdRow.setVisibility(View.VISIBLE);
			final SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context.getApplicationContext());
			if (prefs.getBoolean("alwaysHD", false)) {
				hdCheckBox.setChecked(true);
			}
			else hdCheckBox.setChecked(false);

			hdCheckBox.setOnCheckedChangeListener(
	                new CompoundButton.OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        SharedPreferences.Editor editor = prefs.edit();
	                        editor.putBoolean("alwaysHD", isChecked);
	                        editor.apply();
	                    }
	                });
		} else {
			hdRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the key and default that setupHd uses, so callers see false until the user checks the
	 * box.
	 */
	public static boolean isAlwaysHd(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean("alwaysHD", false);
	}

	/**
	 * Two fixed formats, and the spinner position indexes formats directly. Any stored value other
	 * than "JPG" selects position 1.
	 */
	private void setupImageFormat(Context context) {
		if (imageFormatEnabled) {
			imageFormatRow.setVisibility(View.VISIBLE);

			final String[] formats = {"JPG", "PNG"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner, formats);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			imageFormatSpinner.setAdapter(adapter);
			final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(context.getApplicationContext());
			// The first format is the default, so a fresh install shows position 0.
			String format = prefs.getString("imageFormat", formats[0]);
			if (format.equals(formats[0]))
				imageFormatSpinner.setSelection(0);
			else
				imageFormatSpinner.setSelection(1);

			imageFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					String format = formats[pos];
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("imageFormat", format);
					editor.apply();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}

			});
		} else {
			imageFormatRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the string that setupImageFormat stored, or this method's own literal default when
	 * nothing has been saved yet.
	 */
	public static String getImageFormat(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getString("imageFormat", "jpg");
	}

	/**
	 * The row exists only when AnalyticsHelper returns a tracking id for the application. The
	 * preference defaults to true, so usage sending counts as on until the box is unchecked.
	 */
	public void setupSendAppUsage(Context context) {
		if (AnalyticsHelper.trackingIdFor(getActivity().getApplication()) != null) {
			sendAppUsageRow.setVisibility(View.VISIBLE);
			final SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context.getApplicationContext());
			if (prefs.getBoolean("sendappusageoption", true)) {
				sendAppUsageCheckBox.setChecked(true);
			} else {
				sendAppUsageCheckBox.setChecked(false);
			}

			sendAppUsageCheckBox.setOnCheckedChangeListener(
	                new CompoundButton.OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        SharedPreferences.Editor editor = prefs.edit();
	                        // Tracking is switched on or off through AnalyticsHelper before the
	                        // new choice is saved.
	                        if (isChecked)
	                            AnalyticsHelper.ensureTracker(getActivity().getApplication());
	                        else
	                            AnalyticsHelper.disableTracking(getActivity().getApplication());
	                        editor.putBoolean("sendappusageoption", isChecked);
	                        editor.apply();
	                    }
	                });
		} else {
			sendAppUsageRow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Offline mode defaults to true both here and in isOfflineMode, so the two agree while the key
	 * is unset.
	 */
	private void setupOfflineMode(Context context) {
		if (offlineModeEnabled) {
			offlineModeRow.setVisibility(View.VISIBLE);
			final SharedPreferences prefs = PreferenceManager.
					getDefaultSharedPreferences(context.getApplicationContext());
			if (prefs.getBoolean("offline_mode", true)) {
				offlineModeCheckBox.setChecked(true);
			}
			else offlineModeCheckBox.setChecked(false);

			offlineModeCheckBox.setOnCheckedChangeListener(
	                new CompoundButton.OnCheckedChangeListener() {
	                    @Override
	                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                        SharedPreferences.Editor editor = prefs.edit();
	                        editor.putBoolean("offline_mode", isChecked);
	                        editor.apply();
	                    }
	                });
		} else {
			offlineModeRow.setVisibility(View.GONE);
		}
	}

	public static boolean isOfflineMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean("offline_mode", true);
	}

	/**
	 * Makes a ListView tall enough to show all its rows without scrolling, as used for the
	 * thumbnail list inside a dialog. The adapter and layout params must already be set, and the
	 * method returns early without an adapter.
	 */
	public static void fitListViewHeight(ListView myListView) {

		ListAdapter myListAdapter = myListView.getAdapter();
		if (myListAdapter == null) {
			return;
		}
		//set listAdapter in loop for getting final size
		int totalHeight = 0;
		for (int size = 0; size < myListAdapter.getCount(); size++) {
			// Each row is built fresh with no recycled view and measured with an unspecified size
			// (0, 0), so its natural height is used.
			View listItem = myListAdapter.getView(size, null, myListView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		// set the list height to fit all items
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		// One divider is counted between each pair of rows: seven rows of 100 px with 2 px
		// dividers give 700 + 2 × 6 = 712.
		params.height = totalHeight
				+ (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
		myListView.setLayoutParams(params);
		// print height of adapter on log
		Log.i("height of listItem:", String.valueOf(totalHeight));

	}

	/**
	 * item must be a valid index into thumbDefaultImages; the chosen drawable is loaded into the
	 * settings row's preview image.
	 */
	private void loadThumbImage(int item) {
		GlideHelper.loadResourceThumb(this, thumbDefaultImages[item], defaultThumbImage);
	}

	/**
	 * Defaults to index 0, the first image in thumbDefaultImages.
	 */
	private void loadSavedThumb(Context context) {
		int item = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
				.getInt("thumbImage", 0);
		loadThumbImage(item);
	}

	/**
	 * The row appears only for apps whose package name starts with one fixed prefix. Each tap
	 * builds a new adapter, list and dialog.
	 */
	private void setupChangeThumbnail(final Activity activity) {
		if (activity.getPackageName().startsWith("com.superphoto")) {
			changeThumbnailRow.setVisibility(View.VISIBLE);
			changeThumbnailRow.setOnClickListener(new View.OnClickListener() {

				// This field belongs to the listener, not the fragment, so the item click below
				// dismisses the dialog that this listener opened.
				private CustomDialog thumbDialog = null;

				@Override
				public void onClick(View v) {

					ThumbAdapter adapter = new ThumbAdapter(activity);
					ListView list_image_thumb = new ListView(activity);
					// The list gets explicit layout params here because fitListViewHeight writes
					// its computed height into them, replacing this 250 dp value.
					ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							AppUtils.dpToPx(activity, 250));
					list_image_thumb.setLayoutParams(p);
					list_image_thumb
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

									SharedPreferences prefs = PreferenceManager.
											getDefaultSharedPreferences(getActivity()
											.getApplicationContext());
									SharedPreferences.Editor editor = prefs.edit();
									// The list position is used directly as the image index; this
									// holds because ThumbAdapter has one row per
									// thumbDefaultImages entry. The preview updates immediately,
									// and the index is stored for loadSavedThumb.
									loadThumbImage(position);
									editor.putInt("thumbImage", position);
									editor.apply();

									if (thumbDialog != null) {
										thumbDialog.dismiss();
										thumbDialog = null;
									}
								}
							});
					// The adapter must be set before fitListViewHeight, which returns early
					// without one.
					list_image_thumb.setAdapter(adapter);
					fitListViewHeight(list_image_thumb);
					thumbDialog = new CustomDialog(activity,
							getString(R.string.thumb_default), list_image_thumb, null, null, null, 
							1, null, 0);
					thumbDialog.show();

				}

			});
		} else {
			changeThumbnailRow.setVisibility(View.GONE);
		}
	}

	private void setupHelpVideo(final Context context) {
		// Shown only for one package prefix; a tap opens a fixed web address through an
		// ACTION_VIEW intent.
		if (context.getPackageName().startsWith("com.photomontager")) {
			helpVideoRow.setVisibility(View.VISIBLE);
			helpVideoRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=KWVhPfjGVpE")));
				}

			});
		} else {
			helpVideoRow.setVisibility(View.GONE);
		}
	}

	private void setupPolicy(final Activity activity) {
		// The policy row is never hidden; every line of the dialog text comes from string
		// resources.
		policyRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PolicyDialogHelper helper = new PolicyDialogHelper();
				helper.showPolicy(activity, getString(R.string.policy),
                        getString(R.string.policy_msg1),
                        getString(R.string.policy_msg2),
                        getString(R.string.policy_msg3),
                        getString(R.string.apps_use_libs),
                        getString(R.string.back));
			}
		});
	}

	/**
	 * Called from onCreate, and getArguments must return a Bundle by then. Missing keys fall back
	 * to false, except hasFbPage, which defaults to true.
	 */
	private void readArguments() {
		Bundle args = getArguments();
		fullVersion = args.getBoolean("full", false);
		appSubscription = args.getBoolean("app_subscription", false);
		hdEnabled = args.getBoolean("HD", false);
		imageFormatEnabled = args.getBoolean("selectImageFormat", false);
		hasFbPage = args.getBoolean("hasFbPage", true);
		offlineModeEnabled = args.getBoolean("OfflineMode", false);
	}

	/**
	 * Sets up two linked toggles. Turning notifications off records the time, and for 3000 ms
	 * afterwards the toggles and rows stay disabled so they cannot be flipped back at once.
	 * Reopening the screen inside that window disables them again and schedules the re-enable.
	 */
	private void setupNotifications(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(activity.getApplicationContext());
		prefs.edit();
		long last_time_disabled = prefs.getLong("notification_disabled_time", 0);
		// Example: turned off at 10,000 ms and reopened at 11,500 ms gives 11,500 < 13,000, so the
		// controls are disabled and re-enabled 3000 ms after this call, not after the remaining
		// 1,500 ms. A stored 0 means notifications were never turned off, so the check fails.
		if (System.currentTimeMillis() < (3000L + last_time_disabled)) {
			notificationsRow.setEnabled(false);
			notificationsToggle.setEnabled(false);
			notifyWhenDoneRow.setEnabled(false);
			notifyWhenDoneToggle.setEnabled(false);
			enableNotificationsDelayed();
		}

		// Defaults to true, matching areNotificationsEnabled.
		boolean notifications_enabled = prefs.getBoolean("notifications_enabled", true);
		if (notifications_enabled) {
			notificationsToggle.setChecked(true);
		}

		notifyWhenDoneRow.setVisibility(View.GONE);

		boolean default_notif_wd = false;

		// Apps under one package prefix get notify-when-done on by default; every other app
		// defaults to off.
		if (activity.getPackageName().startsWith("io.zentevan.supervideo")) default_notif_wd = true;

		// The notify-when-done toggle is checked only when both its own preference and
		// notifications are on.
		boolean notif_wd = prefs.getBoolean("notif_when_done", default_notif_wd);
		if (notif_wd && notifications_enabled) {
			notifyWhenDoneToggle.setChecked(true);
		}

		notifyWhenDoneToggle.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("notif_when_done", true);
						AppUtils.logDebug("SettingsFragment", "notif_when_done enabled");
						editor.apply();
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("notif_when_done", false);
						AppUtils.logDebug("SettingsFragment", "notif_when_done disabled");
						editor.apply();
					}
				}
			});


		notificationsToggle.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // Turning notifications on requires connectivity. Registration goes
                            // through AdmRegistrar when AppUtils.isSameManufacturer() is true and
                            // through GcmRegistrar otherwise; only after that are the preference
                            // and the notify-when-done controls turned on.
                            if (InternetUtils.isInternetAvailable(getActivity())) {
	                            if (AppUtils.isSameManufacturer()) {
	                            	AppUtils.logInfo("SETTINGS", "registering in settings");
	                                AdmRegistrar.register(activity);                            	
	                            }
	                            else
	                                GcmRegistrar.registerOnResume(activity);
	                            SharedPreferences.Editor editor = prefs.edit();
	                            editor.putBoolean("notifications_enabled", true);
	                            notifyWhenDoneToggle.setEnabled(true);
								notifyWhenDoneRow.setEnabled(true);
	                            AppUtils.logDebug("SettingsFragment", "Notifications enabled");
	                            editor.apply();
                            } else {
                            	// Without connectivity, the no-internet dialog is posted to the UI
                            	// thread and the toggle is set back to off.
                            	getActivity().runOnUiThread(dialogRunnable);
                            	buttonView.setChecked(false);
                            }
                        } else {
                            // Turning off unregisters through GcmRegistrar, clears both
                            // preferences and stamps the time that the cooldown check above reads.
                            // It then locks the controls until enableNotificationsDelayed
                            // re-enables the main toggle and row.
                            GcmRegistrar.unregister(activity);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("notifications_enabled", false);
							editor.putBoolean("notif_when_done", false);
                            AppUtils.logDebug("SettingsFragment", "Notifications disabled");
                            editor.putLong("notification_disabled_time", System.currentTimeMillis());
                            editor.apply();
                            notificationsToggle.setEnabled(false);
                            notificationsRow.setEnabled(false);
							notifyWhenDoneToggle.setEnabled(false);
							notifyWhenDoneRow.setEnabled(false);
							notifyWhenDoneToggle.setChecked(false);
                            Toast.makeText(activity, R.string.unregistering_notifications, Toast.LENGTH_LONG).show();
                            enableNotificationsDelayed();
                        }
                    }
                });

	}


    /**
     * Re-enables only the main notifications row and toggle after 3000 ms; the notify-when-done
     * controls come back only when notifications are switched on again. Exceptions raised while
     * re-enabling are logged rather than thrown.
     */
    private void enableNotificationsDelayed() {

        handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    notificationsRow.setEnabled(true);
                    notificationsToggle.setEnabled(true);
                } catch (Exception e) {
                    AppUtils.logError("Settings", "Handler failed to activate notification button");
                }
            }
        };
        handler.postDelayed(r, 3000L);

    }

	/**
	 * Reads the key that the notifications toggle writes, defaulting to true, so notifications
	 * count as on until the user turns them off.
	 */
	public static boolean areNotificationsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getBoolean("notifications_enabled", true);
	}

	/**
	 * On each tap, builds the feedback request from string resources through
	 * MenuItems.sendFeedback.
	 */
	private void setupFeedback(final Context context) {
		feedbackRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuItems.sendFeedback(context, context.getString(R.string.feedback),
						context.getString(R.string.app_name), 
						context.getString(R.string.send_feedback));
			}
		});
	}

	/**
	 * Visibility depends on AppInviteHelper's package check, while the click listener is attached
	 * in both cases.
	 */
	private void setupInvite(final Activity activity) {
		if (AppInviteHelper.isSuperPhotoPackage(activity.getPackageName())) {
			inviteRow.setVisibility(View.VISIBLE);
		}
		else {
			inviteRow.setVisibility(View.GONE);
		}
		inviteRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppInviteHelper.sendInvitation(activity, activity.getString(R.string.invite_friends),
						activity.getString(R.string.invitation_text));
			}
		});
	}

	private void setupRate(final Context context) {
		// The row text is the rate verb and the app name joined by a single space.
		rateText.setText(context.getString(R.string.rate_verb) + " " +
				context.getString(R.string.app_name));
		rateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store link is AppConfig.defaultMarketDetailsPrefix followed by the
				// package_name string. Any exception, such as ActivityNotFoundException when no
				// app handles the link, is logged instead of crashing the screen.
				try {
	                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	                String market = AppConfig.defaultMarketDetailsPrefix;
	                marketLaunch.setData(Uri.parse(market +
	                        context.getString(R.string.package_name)));
	                startActivity(marketLaunch);
	            } catch (Exception e) {
	                AppUtils.logError("market", "Error launching market app");
	            }
			}
		});
	}

	private void setupLikeUs(final Context context) {
		if (!hasFbPage) {
			likeUsRow.setVisibility(View.GONE);
		}
		else likeUsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuItems.openLikeUsPage(getActivity());
			}
		});
	}

	/**
	 * Works like the rate row, but appends "full" to the package name to open the full version's
	 * store page. onCreateView hides this row when the user already has the full version or a
	 * subscription.
	 */
	private void setupFullVersion(final Context context) {
		fullVersionRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
	                Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
	                String market = AppConfig.defaultMarketDetailsPrefix;
	                marketLaunch.setData(Uri.parse(market +
	                        context.getString(R.string.package_name) + "full"));
	                startActivity(marketLaunch);
	            } catch (Exception e) {
	                AppUtils.logError("market", "Error launching market app");
	            }
			}
		});
	}

	private void hideFullVersion() {
		fullVersionRow.setVisibility(View.GONE);
	}

	/**
	 * MenuItems.clearCache does the work and is given the cache_cleared message text to show.
	 */
	private void setupClearCache(final Activity activity) {
		clearCacheRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuItems.clearCache(activity, activity.getString(R.string.cache_cleared));
			}
		});
	}

	/**
	 * An inner, non-static adapter, so it can read thumbDefaultImages and pass the fragment to
	 * GlideHelper. It has one row per image, and both getItem and getItemId return the position
	 * itself.
	 */
	class ThumbAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public ThumbAdapter(Activity activity) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return thumbDefaultImages.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and recycled through a ViewHolder kept in the view tag. The
			// text view is hidden at inflation, and the image is reloaded on every bind because a
			// recycled row may show a different position.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.settings_thumbitems, parent,
						false);
				holder = new ViewHolder();
				holder.thumbImage = (ImageView) convertView.findViewById(R.id.image);
				holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.findViewById(R.id.text).setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			GlideHelper.loadResourceThumb(SettingsFragment.this, thumbDefaultImages[position],
					holder.thumbImage);

			return convertView;
		}

		private class ViewHolder {
			public ImageView thumbImage;
		}
	}

	/**
	 * Static counterpart of the debug and server settings for use without the screen. When
	 * AppConfig.debugLogging is set, it reloads each debug flag from the keys that
	 * setupDebugOptions writes, keeping the current flag as the default. It then has ServerManager
	 * sync each server type from the same keys and defaults the server spinners use. Without debug
	 * logging nothing changes.
	 */
	public static void restoreDebugAndServerPrefs(Context context) {
		if (AppConfig.debugLogging) {
			AppConfig.debugServer = SettingsFragment.getBooleanPref(context,
					"debug_server_pref",
					AppConfig.debugServer);
			AppConfig.debugEffectId = SettingsFragment.getBooleanPref(context,
					"debug_effid_pref",
					AppConfig.debugEffectId);
			AppConfig.debugNotifications = SettingsFragment.getBooleanPref(context,
					"debug_notif_pref",
					AppConfig.debugNotifications);
			AppConfig.debugDialog = SettingsFragment.getBooleanPref(context,
					"debug_dialog_pref",
					AppConfig.debugDialog);
			AppConfig.debugOffline = SettingsFragment.getBooleanPref(context,
					"debug_offline_pref",
					AppConfig.debugOffline);
			AppConfig.debugVideo = SettingsFragment.getBooleanPref(context,
					"debug_video_pref",
					AppConfig.debugVideo);
			AppConfig.debugMemory = SettingsFragment.getBooleanPref(context,
					"debug_mem_pref",
					AppConfig.debugMemory);

			ServerManager.syncServer(context, "server_api_pref", "API", "get_api");
			ServerManager.syncServer(context, "server_assets_pref", "ASSETS", "get_assets");
			ServerManager.syncServer(context, "server_lb_pref", "LB", "get_lb");
			ServerManager.syncServer(context, "server_render_pref", "RENDER", "get_render");
			ServerManager.syncServer(context, "server_cdn_pref", "CDN", "get_cdn");
			ServerManager.syncServer(context, "server_search_pref", "SEARCH", "get_search");
			ServerManager.syncServer(context, "server_notif_pref", "NOTIF", "get_notif");

		}
	}
}
