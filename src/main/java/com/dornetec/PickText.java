/*
 * Lets the user write formatted text and turns it into a rendered PNG through the render server.
 * submitText checks the markup length and connectivity. startPost then runs postRunnable on a new
 * thread, which posts the addTextParams fields through requestTextImage, derives the image URL
 * with parseImageUrl and downloads it into a file from createTempFile. The static canceled flag
 * and requestId counter are shared by the worker, the download callbacks and the cancel button, so
 * a result is used only if no cancel or newer request came after it. finishRunnable returns the
 * file path as mSelectedBubble with RESULT_OK.
 */
package com.dornetec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.ProgressDialog2;
import com.obvotra.components.dialogs.ServerDialog;
import com.obvotra.components.download.DownloadTask;
import com.obvotra.components.download.HttpUtils;
import com.obvotra.components.download.MLResponse;
import com.obvotra.components.download.NameValuePair;
import com.obvotra.components.download.ProgressCallback;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.richtext.RichEditText;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to enter/edit add text
 */
public class PickText extends BaseActivity {

	//settings for the editor
	private EditorSettings settings;

	/**
	 * Made by startPost; the cancel listener and the error and finish runnables dismiss it only
	 * when it is non-null and still showing.
	 */
	private Dialog progressDialog;

	//thread to make the web request to generate the text image
	private Thread postThread;

    /**
     * Static, so it holds the editor of the most recently created PickText; submitText and
     * addTextParams read its markup and markupOffset from here.
     */
    private static RichEditText editText;

    /**
     * Created on the first submit with a debug server configured and reused for later submits.
     */
    private CustomDialog warningDialog = null;

    /**
     * Set on the UI thread when a download completes for the current request; finishRunnable reads
     * its path.
     */
    private static File tempImageFile = null;

    /**
     * Set by the cancel button and cleared by startPost and canceledRunnable; volatile because the
     * worker thread and the download callbacks read it.
     */
    private static volatile boolean canceled = false;

    /**
     * Incremented by every startPost and every cancel, and a worker compares its captured copy
     * against it to detect that it is stale. For example, start makes it 1 and cancel makes it 2,
     * so a worker holding 1 no longer matches.
     */
    private static volatile int requestId = 0;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    		// Close instead of restoring a recreated activity
    		finish();
    	}
    	// The base method still runs after finish(), so the base class restores as usual before
    	// the activity closes.
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		AppUtils.logDebug("PickText", "onSaveInstanceState");
		// Puts a fixed int into the bundle before the base class saves, so the saved state always
		// has at least this entry; onRestoreInstanceState closes the activity on any non-null
		// bundle.
		outState.putInt("test", 2);
        super.onSaveInstanceState(outState);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picktext);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setActionBarTitle(this, getString(R.string.add_text), 0);

        //load the settings
        loadSettings();

        // Keeps the keyboard shown when the window gets focus, since the screen is a text editor.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Must run after loadSettings because it restores settings.spannedText into the editor,
        // and it sets the static editText that submitText and addTextParams use later.
        initTextButtons();
		// The preset option and its view read settings.presetId and settings.customMode, which
		// loadSettings has already filled in.
		setupPresetOption();
		updatePresetView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.picktext, menu);
        return true;
    }

    @Override
	public void onBackPressed(){
		//save text
		settings.spannedText = ((RichEditText)findViewById(R.id.edit_addtext)).getSpannedText();
		// Echoes the incoming extras with RESULT_CANCELED and adds no image path; the text itself
		// was kept in settings just above.
		Intent i = new Intent();
		i.putExtras(getIntent().getExtras());
		setResult(RESULT_CANCELED, i);
		super.onBackPressed();
	  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Stays true for the three handled items; any other id gets the base class's answer.
        boolean result = true;

        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow behaves like back, so the text is saved and RESULT_CANCELED is
                // returned.
                onBackPressed();
                break;
            case R.id.menu_go:
                submitText();
                break;
            case R.id.menu_options:
                openOptions();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Open the options menu
     */
    private void openOptions() {
        // Request code 1 is the one onActivityResult matches to refresh the preset view when
        // Options returns.
        Intent intent = new Intent(this, com.dornetec.Options.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Starts the web request in a background thread and shows the progress dialog
     */
    public void startPost () {
        // Clears any earlier cancel and bumps requestId before the thread starts, so callbacks of
        // an older request fail the id check.
        canceled = false;
        requestId++;
        postThread = new Thread(null, postRunnable, "PostThread");
        postThread.start();
        // The dialog's cancel button runs cancelListener. The dialog is created after the thread
        // starts, so each callback checks progressDialog for null before dismissing it.
        progressDialog = new ProgressDialog2(this, 0, R.string.getting_text, true, cancelListener);
        progressDialog.show();
    }

    /**
	 * Thread that makes the web request for getting the text image
	 */
	Runnable postRunnable = new Runnable() {
		@Override
		public void run() {
			// Captures this request's id at start; each later step compares it with the current
			// requestId.
			final int request = requestId;
			try {
                // Blocking network call on this worker thread; null means the post or the URL
                // parsing failed.
                String image_url = requestTextImage();
                if (image_url != null) {
                    // Download destination, named by createTempFile without the HD_ prefix.
                    final File imageFile = createTempFile(PickText.this, false);
                    // Checked again after the blocking post, since the user may have cancelled or
                    // restarted while it ran.
                    if (!canceled && request == requestId) {
                        // The timestamp becomes the cachebreaker query value, so each download
                        // asks for a different URL.
                        String time = FileSaver.timestamp();
                        new DownloadTask(new ProgressCallback() {
                            @Override
                            public void onProgress(final float progress) {

                                // The result is handled through runOnUiThread, where the dialog
                                // and the activity result are touched.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Only completion, progress exactly 1, acts; intermediate
                                        // progress values are ignored.
                                        if (progress == 1) {
                                            // Re-checked at completion, because a cancel or a new
                                            // request may have happened during the download.
                                            if (!canceled && request == requestId) {
                                                tempImageFile = imageFile;
                                                finishRunnable.run();
                                            } else {
                                                canceledRunnable.run();
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                // A failure after a cancel or a newer request shows the cancel
                                // toast instead of the error toast.
                                if (!canceled && request == requestId) {
                                    errorRunnable.run();
                                } else {
                                    canceledRunnable.run();
                                }
                            }
                        }, imageFile).execute(image_url + "?cachebreaker=" + time);
                    } else {
                        // Cancelled during the post, so only the cancel toast is shown.
                        runOnUiThread(canceledRunnable);
                    }
                } else {
                    // A null URL closes the dialog and shows the error toast.
                    runOnUiThread(errorRunnable);
                }
			} catch (Exception e) {
				// Any exception on the worker, including from createTempFile or DownloadTask, ends
				// in the same error path.
				AppUtils.logException(e);
                runOnUiThread(errorRunnable);
			}
		}
	};

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            try {
                if (progressDialog != null &&
                        progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Together with the requestId bump, this makes the worker and the download callbacks
            // route to canceledRunnable when they next check.
            canceled = true;
            requestId++;
        }
    };

    Runnable canceledRunnable = new Runnable() {
        public void run() {
            Toast.makeText(PickText.this, R.string.action_canceled, Toast.LENGTH_LONG).show();
            // Clears the flag after the toast; startPost also clears it before each new request.
            canceled=false;
        }
    };

    Runnable errorRunnable = new Runnable() {
        public void run() {
            try {
                if (progressDialog != null &&
                        progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Reached for a null URL, an exception or a failed download of the current request.
            Toast.makeText(PickText.this, R.string.error_short, Toast.LENGTH_LONG).show();
        }
    };

	/**
	 * Sets the text image and closes this activity
	 */
	Runnable finishRunnable = new Runnable() {
		public void run() {

			try {
				if (progressDialog != null &&
						progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch(Exception e) {
				AppUtils.logException(e);
			}

            String text_image_path = null;

            // The path stays null if no completed download set tempImageFile, and that null is
            // still put into the result extra.
            if (tempImageFile != null) {
                text_image_path = tempImageFile.getPath();
            }

            Intent resultIntent = new Intent();
            // The caller's extras are copied into the result, with the image path added as
            // mSelectedBubble.
            resultIntent.putExtras(PickText.this.getIntent().getExtras());
            resultIntent.putExtra("mSelectedBubble", text_image_path);

            // Stores the editor content so initTextButtons can put it back the next time this
            // activity opens.
            settings.spannedText = ((RichEditText)findViewById(R.id.edit_addtext)).getSpannedText();

            PickText.this.setResult(RESULT_OK, resultIntent);
			// The activity closes right after the result is set.
			PickText.this.finish();
		}
	};

    /**
     * perform the web request to render the text image
     */
    public String requestTextImage() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Fills params from settings; addTextParams adds nothing when the markup is empty or over
        // the limit.
        addTextParams(params);
        String root_url = ServerManager.getRenderServer(this);
        if (root_url == null) {
            // Shows the server error dialog when getRenderServer gives no root URL.
            com.obvotra.components.download.InternetUtils.showServerErrorDialog(this);
        }
        String imageurl=null;
        try {
            String post_url = root_url + "/main/create_dornetec";
            AppUtils.logDebug("PickText", "post url: " + post_url);
            // Synchronous POST on the calling thread, which is the worker started by startPost.
            MLResponse response = HttpUtils.post(post_url, params);
            AppUtils.logDebug("post", "post done");
            AppUtils.logDebug("post", "response: " + response);
            // The URL is derived from the response's content type, not its body; see
            // parseImageUrl.
            imageurl=parseImageUrl(response);
            AppUtils.logDebug("post", "text created imageurl: " + imageurl);
        }
        catch (Exception e) {
            AppUtils.logException(e);
            // Posted to the UI thread because this runs on the worker; postRunnable then also
            // shows its own error toast for the null result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PickText.this, R.string.error_short, Toast.LENGTH_SHORT).show();
                }
            });
            imageurl=null;
        }
        return imageurl;
    }

    /**
     * Get the post params for the web request
     */
    public void addTextParams(List<NameValuePair> parameters) {
        // Fields are added only when markupText is non-empty and its length minus
        // editText.markupOffset is at most 250. For example, 270 characters with an offset of 30
        // count as 240 and pass; otherwise nothing is added and an error is logged.
        if (settings.markupText!=null && !settings.markupText.equals("") && (settings.markupText.length() - editText.markupOffset) <= 250) {
            parameters.add(new NameValuePair("text[text]", settings.markupText));

            parameters.add(new NameValuePair("text[preset_id]", settings.presetId));

            parameters.add(new NameValuePair("get_url","yes"));

            AppUtils.addBaseParams(this, parameters);

            //Transparent background
            parameters.add(new NameValuePair("no_bg","true"));

            //New line support - turned off
            parameters.add(new NameValuePair("newlines","false"));

            //font from settings
            parameters.add(new NameValuePair("text[font]", settings.fontId));

            // Colors are ARGB ints written as hex with the first two digits cut off; for example,
            // 0xFF3366CC gives "ff3366cc", which is sent as "3366cc". A fillMode other than fill,
            // gradient or texture sends no color field.
            if (settings.fillMode.equals("fill")) {
                // fill color without alpha
                parameters.add(new NameValuePair("text[color]", Integer.toHexString(settings.fillColor).substring(2)));
            }
            else if (settings.fillMode.equals("gradient")) {
                // first gradient color without alpha
                parameters.add(new NameValuePair("text[color]", Integer.toHexString(settings.fillColor).substring(2)));
                // second gradient color without alpha
                parameters.add(new NameValuePair("text[color2]", Integer.toHexString(settings.fillColor2).substring(2)));
            }
            else if (settings.fillMode.equals("texture")) {
                // texture name from settings
                if (!settings.textureName.equals("")) {
                    // The fallback below, used when textureName is empty, sends all eight hex
                    // digits, alpha included.
                    parameters.add(new NameValuePair("text[texture]", settings.textureName));
                }
                else {
                    // no texture set, send the color instead
                    parameters.add(new NameValuePair("text[color]", Integer.toHexString(settings.fillColor)));
                }
            }

            // Shadow parameters are sent unless shadowType is "none", in any letter case.
            if (!settings.shadowType.equalsIgnoreCase("none")){
                // Shadow type
                parameters.add(new NameValuePair("text[shadow]", settings.shadowType));
                // Shadow size
                parameters.add(new NameValuePair("text[shadow_size]", settings.shadowSize));
                // shadow color without alpha
                parameters.add(new NameValuePair("text[shadow_color]", Integer.toHexString(settings.shadowColor).substring(2)));
            }
            // Stroke width, Stroke color
            if (settings.strokeWidth > 0) {
                // Stroke fields are sent only for a positive width; zero or less sends none.
                parameters.add(new NameValuePair("text[strokewidth]", Integer.toString(settings.strokeWidth)));
                parameters.add(new NameValuePair("text[strokecolor]", Integer.toHexString(settings.strokeColor).substring(2)));
            }

            parameters.add(new NameValuePair("text[alignment]", settings.alignment));

            // The glossy boolean is sent as "yes" or "no".
            parameters.add(new NameValuePair("text[glossy]", settings.glossy ? "yes": "no"));

            AppUtils.logDebug("PickText", "post params: ");
            // Logs every name and value collected so far, including the base params.
            for (NameValuePair nvp:parameters) {
                AppUtils.logDebug("PickText", " " + nvp.getName() + ":" + nvp.getValue());
            }
        } else {
            AppUtils.logError("PickText", "failed to create text: " + settings.markupText);
        }
    }

    private void submitText() {
        // Markup form of the editor content; the 250 limit applies to its length minus
        // markupOffset.
        String text_parse = editText.getMarkupText();
        if (text_parse.equals("")) {
            Toast.makeText(this, R.string.no_message_warning, Toast.LENGTH_LONG).show();
        } else {
            AppUtils.logDebug("PickText", "parserText: " + text_parse);
            // Over the limit, the warning reports the full markup length.
            if ((text_parse.length() - editText.markupOffset) > 250) {
                Toast.makeText(this, getString(R.string.char_limit_warning) +
                        ". " + getString(R.string.you_have) + " " +
                        text_parse.length() + ".", Toast.LENGTH_LONG).show();
            }
            else if (com.obvotra.components.download.InternetUtils.isInternetAvailable(this)) {
                AppUtils.logDebug("PickText", "do something with this: " + text_parse);
                // addTextParams reads the text from markupText.
                settings.markupText = text_parse;
                // With a debug server configured, the ServerDialog comes first and its runnable
                // starts the post.
                if (AppConfig.debugServer) {
                    if (warningDialog == null) {
                        warningDialog = ServerDialog.create(this, new Runnable() {
                            @Override
                            public void run() {
                                startPost();
                            }
                        });
                    }
                    warningDialog.show();
                } else {
                    // Without a debug server, the post starts straight away.
                    startPost();

                }
            }
            else {
                // With no internet connection, only a short toast is shown and no request is made.
                Toast.makeText(PickText.this, getString(R.string.internet_title_required), Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Load the editor settings to be edited by the user
	 */
	private void loadSettings() {
	    // Edits go to the object that getInstance returns; onBackPressed and finishRunnable store
	    // spannedText there, and initTextButtons reads it back.
	    settings = EditorSettings.getInstance(this);
	}


	/**
	 * Generate the editing buttons
	 */
	private void initTextButtons() {
        // Margins are adjusted before the buttons are handed to the editor.
        adjustButtonMargins();

		ToggleButton button1, button2, button3, button4, button5, button6;

		button1 = (ToggleButton) findViewById(R.id.button1);
		button2 = (ToggleButton) findViewById(R.id.button2);
		button3 = (ToggleButton) findViewById(R.id.button3);
		button4 = (ToggleButton) findViewById(R.id.button4);
		button5 = (ToggleButton) findViewById(R.id.button5);
		button6 = (ToggleButton) findViewById(R.id.button6);

        editText = (RichEditText) findViewById(R.id.edit_addtext);

		// Each toggle is tied to one editor style, in order: bold, italics, strikethrough,
		// underline, double underline and error underline.
		editText.setBoldToggleButton(button1);
		editText.setItalicsToggleButton(button2);
		editText.setStrikethroughToggleButton(button3);
		editText.setUnderlineToggleButton(button4);
		editText.setUnderlineDoubleToggleButton(button5);
		editText.setUnderlineErrorToggleButton(button6);
		// The editor also receives the bar that holds these buttons.
		editText.setButtonBar(findViewById(R.id.buttonBar));

        //set the saved text in the editor
        if (settings.spannedText != null) editText.setSpannedText(settings.spannedText);
	}

    private void setupPresetOption() {
        View option_preset = findViewById(R.id.picktext_preset_option);
        option_preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// When customMode is set, the preset list isn't offered and Options (request 1)
				// opens instead.
				if (!settings.customMode) {
					// Request code 2 is handled in onActivityResult, which reads selected_id and
					// ask_preset from the result.
					Intent intent = new Intent(PickText.this, com.dornetec.OptionListPresets.class);
					startActivityForResult(intent, 2);
				} else {
					openOptions();
				}
            }
        });
    }

    /**
     * in response to a preset changes, update the availability and the image of the current preset
     */
    private void updatePresetView() {
        // Runs on create, after Options returns and after a preset is chosen or loaded.
        AppUtils.logInfo("PickText", "changing to preset: " + settings.presets);
        ImageView preset_view_thumb = (ImageView)findViewById(R.id.picktext_preset_thumb);
		TextView preset_view_custom = (TextView)findViewById(R.id.picktext_preset_custom);

        // customMode shows the custom label in place of the preset frame and thumbnail.
        if (settings.customMode) {
			preset_view_custom.setVisibility(View.VISIBLE);
			findViewById(R.id.picktext_preset_frame).setVisibility(View.GONE);
		} else {
			preset_view_custom.setVisibility(View.GONE);
			findViewById(R.id.picktext_preset_frame).setVisibility(View.VISIBLE);
			String previewurl="";
			// A preview loads only for a non-empty id other than "0" while online. For example,
			// presetId "12" gives ".../cdn/images/dornetec_presets_previews/12.jpg". Otherwise
			// the default drawable is shown.
			if (settings.presetId != null && !settings.presetId.equals("") && !settings.presetId.equals("0")
					&& com.obvotra.components.download.InternetUtils.isInternetAvailable(this)) {
				previewurl = ServerManager.getCdnServer(this) +
						"/cdn/images/dornetec_presets_previews/" + settings.presetId + ".jpg";
				GlideHelper.loadThumb(this, previewurl, preset_view_thumb, R.drawable.default_preset);

            } else {
                GlideHelper.loadResourceThumb(this, R.drawable.default_preset, preset_view_thumb);
            }

			// The font warning shows when isLocaleUnsupported reports the device locale against
			// the preset's notsupported list; with no presets loaded it stays hidden.
			String locale = AppUtils.getLocaleCode(this);
            if (settings.presets != null &&
                    OptionListFonts.isLocaleUnsupported(locale, settings.presets.notsupported)) {
				findViewById(R.id.picktext_warning_font_preset).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.picktext_warning_font_preset).setVisibility(View.GONE);
			}
        } 
    }
    
    /**
     * Use smaller button margins on narrow screens
     */
    private void adjustButtonMargins() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = AppUtils.getDisplayWidth(display);
        
        // Widths of 480 or less get a 10 dp left margin on each of the six buttons; wider screens
        // keep the layout's own margins.
        if (screenWidth <= 480) {
			// A single LayoutParams object is shared by all six buttons.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(AppUtils.dpToPx(this, 10), 0, 0, 0);
			findViewById(R.id.button1).setLayoutParams(params);
			findViewById(R.id.button2).setLayoutParams(params);
			findViewById(R.id.button3).setLayoutParams(params);
			findViewById(R.id.button4).setLayoutParams(params);
			findViewById(R.id.button5).setLayoutParams(params);
			findViewById(R.id.button6).setLayoutParams(params);
        }
    }
    
    /**
     * Response to return codes from the options and the preset selection
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only RESULT_OK is handled; cancelled results leave the settings and view as they were.
    	if (resultCode == Activity.RESULT_OK) {
    		Bundle b = data.getExtras();
    		switch (requestCode) {
    		case(1):
    			// Returning from Options only refreshes the preset view.
    			updatePresetView();
                break;
    		case(2):
    			if (b != null) {
	    			// The new preset id is stored before any reload, so updatePresetView uses it.
	    			settings.presetId = b.getString("selected_id");
	    			boolean ask = b.getBoolean("ask_preset");
					if (ask) {
						Runnable run = new Runnable() {
							@Override
							public void run() {
								updatePresetView();
							}
						};
						// With ask_preset set, the preset is loaded asynchronously and the view
						// refreshes in the callback. presetId must parse as an int here, or
						// parseInt throws.
						OptionListPresets.loadPresetAsync(this, Integer.parseInt(settings.presetId), run);
					} else {
						updatePresetView();
					}
    			}
                break;
            default:
                break;

    		}
	    }        
    }


	/**
	 * parse the image url information from server response
	 * @param response server response
	 * @return image url
	 */
	public static String parseImageUrl (MLResponse response) {
		AppUtils.logInfo("PickText", "response:  " + response);
        String imageurl=null;
		String url_server = response.getContentType();
        // A null content type gives a null URL, which postRunnable treats as an error.
        if (url_server!=null) {
            AppUtils.logInfo("PickText", "url_server:  " + url_server);
            // The content type must contain at least two '&' characters, or substring throws. For
            // "X/&N&Z" the base is "X/tmp/" and the name is "1_N.png", giving "X/tmp/1_N.png"; the
            // text after the last '&' is dropped.
            String url_base = url_server.substring(0, url_server.indexOf("&"))+"tmp/";
            url_server = url_server.substring(url_server.indexOf("&") + 1, url_server.lastIndexOf("&"));
            url_server = "1_" +url_server + ".png";
            AppUtils.logInfo("PickText", "imageurl: " + url_base + url_server);
            imageurl=url_base + url_server;
        }
		return imageurl;
	}

    /**
     * create the tmp file where the text image will be downloaded
     */
    public static File createTempFile(Context c, boolean hd) {
        // Asks FileSaver for a temporary name in the app cache directory with the prefix text and
        // the extension png.
        String tmp_name = FileSaver.createTempFile(c,
                AppUtils.getCacheDirectory(c).getAbsolutePath(), "text", "png", 20);
        if (hd) {
            // HD_ goes before the file name only; for example, "/cache/text5.png" becomes
            // "/cache/HD_text5.png".
            int index = tmp_name.lastIndexOf("/") + 1;
            tmp_name = tmp_name.substring(0, index) +
                    "HD_" + tmp_name.substring(index);
        }
        AppUtils.logDebug("PickText", "tmp_name: " + tmp_name);
        // Only a File object is built here from the name.
        return new File(tmp_name);
    }
}
