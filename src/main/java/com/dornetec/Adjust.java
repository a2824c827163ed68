/*
 * Hosts an editor where overlays chosen in a text picker are placed over a background picture,
 * then moved, scaled, rotated, recoloured, stacked and rendered to image files. The intent is read
 * first to decide whether the background is a shared gallery photo, a downloadable background id
 * or values passed by another screen of the app. The background loads asynchronously while a menu
 * action view shows progress or a retry control. Touches go through move, scale and rotate
 * detectors and act on the view at selectedIndex in the views list, whose order mirrors the
 * stacking order in frameLayout. Output is either one cropped still, or a chain of asynchronous
 * captures (full composition, then background only) that ends on a video screen, with a shared
 * cancel flag checked between steps.
 */
package com.dornetec;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.dialogs.CustomDialog;
import com.obvotra.components.dialogs.ProgressDialog2;
import com.obvotra.components.dialogs.ServerDialog;
import com.obvotra.components.dialogs.UndoBar;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.fragments.SettingsFragment;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.image.PhotoUri;
import com.obvotra.components.storage.FileSaver;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PermissionUtils;
import com.obvotra.components.utils.gesture.MoveGestureDetector;
import com.obvotra.components.utils.gesture.RotateGestureDetector;
import com.obvotra.components.views.CustomDrawableView;
import com.obvotra.components.views.LoaderImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Receives touches on frameLayout itself and serves as the undo bar listener, so a removed overlay
 * can be put back through onUndo.
 */
public class Adjust extends BaseActivity implements
        View.OnTouchListener, UndoBar.OnActionListener {

    /**
     * Background id; also passed on to later screens and used as the background-only file name
     * when type is "bg".
     */
    private String chosenBackground;
    /**
     * Download address built from the CDN server, a fixed folder path and chosenBackground; it
     * stays empty when no id was given.
     */
    private String backgroundUrl;
    /**
     * Name and folder of the full composition capture; getOutputFile replaces both before each
     * save, and they travel to Done or VideoOptions as extras.
     */
    private String cacheFileName = "dornetec_1.jpg";
    private String cachePath = "";
    /**
     * Same pair for the background-only capture, made with the overlays hidden and used by the
     * video path.
     */
    private String cacheFileNameOB = "dornetec_1OB.jpg";
    private String cachePathOB = "";

    /**
     * Overlay views in stacking order: index 0 is lowest and the last entry is drawn on top.
     * addBubble, moveToFront, moveToBack and the duplicate button keep this order in step with the
     * frame's children.
     */
    public ArrayList<CustomDrawableView> views;

    /**
     * Most recently removed overlay, held so onUndo can reinsert it; only one is kept, and an
     * older one has its bitmaps released when it is replaced.
     */
    private CustomDrawableView undoneView;
    /**
     * Set by the loading dialog's dismiss button and checked at each stage of the capture chain;
     * it is static, so all instances of this activity share it, and startCapture resets it.
     */
    private static boolean cancelled = false;

    /**
     * Positions to restore on undo: the child slot in frameLayout and the slot in views.
     */
    private int undoChildIndex;
    private int undoListIndex;

    private AlertDialog pickerDialog;
    private Dialog loadingDialog;

    private FrameLayout frameLayout;
    private LoaderImageView backImage;

    private MoveGestureDetector moveDetector;
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;

    public Button rotateRightButton;
    public Button toBackButton;
    public Button toFrontButton;
    public Button duplicateButton;
    public Button flipHButton;
    public Button flipVButton;
    public Button transparencyButton;
    public Button zoomButton;
    public Button contrastButton;
    public Button brightnessButton;
    public Button hueButton;
    public Button saturationButton;
    public Button expandWButton;
    public Button expandHButton;
    private Button closeSeekbarsButton;

    private Button toggleButton;
    private Button addButton;

    /**
     * Overlay most recently selected or created; null until the first overlay exists.
     */
    public CustomDrawableView selectedView;
    private UndoBar undoBar;

    /**
     * Either "bg" or "photo"; it steers loadChosenImage and getOutputFile, and a null value sends
     * loading straight to the retry state.
     */
    private String type;
    private String chosenPhoto;
    /**
     * Index in views of the overlay that gestures, buttons and seekbars act on.
     */
    private int selectedIndex = 0;

    private String selectedBubble;
    private String bgName;

    /**
     * Pixel size of the background source, used with the view size to work out the crop rectangle
     * in saveCapture.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Size of the editing area; set from the display and overwritten from the measured top view
     * before each capture.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Top-left offset of the fitted background inside the editing area, as computed in
     * saveCapture.
     */
    private int lensX;
    private int lensY;

    /**
     * Text path passed back from an earlier session; when it is null a text picker opens at start.
     */
    private String defaultText;

    /**
     * True after a touch found no overlay while none exist, so the following release cannot remove
     * anything.
     */
    private boolean noTouchTarget;
    /**
     * True while the rotation seekbar is open; only then are touches fed to the rotate detector.
     */
    private boolean rotating = false;
    /**
     * True for offline creation; it enables PNG output and decides whether the video button hands
     * off to VideoOptions directly.
     */
    private boolean localCreation;
    private EditorSettings settings;

    /**
     * Running pinch scale of the selected overlay, seeded from its scaleY on each touch down and
     * clamped in ScaleListener.
     */
    private float scaleFactor = 1.f;

    /**
     * The go menu item whose action view shows a progress wheel, a retry control or nothing.
     */
    private MenuItem goItem;

    /**
     * Created on first use and reused for later presses.
     */
    private CustomDialog goDialog=null;
    /**
     * True while the progress wheel is on goItem; onTouch clears it once the background has a
     * drawable.
     */
    private boolean goProgress = false;
    /**
     * Raised before a shared photo is fetched and lowered by either the success or the error
     * callback; loadChosenImage waits on it.
     */
    private boolean photoDownloading;

    /**
     * Any restore with a non-null bundle finishes the activity; the undo bar still restores its
     * state before the activity closes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            finish();
        }
        super.onRestoreInstanceState(savedInstanceState);
        undoBar.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Adds a fixed marker entry, then lets the undo bar store its own state in the same
        // bundle.
        outState.putInt("test", 2);
        super.onSaveInstanceState(outState);
        undoBar.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only refreshes the stored display size; overlays already placed keep their positions,
        // and only later calls such as addBubble see the new size.
        super.onConfigurationChanged(newConfig);

        Display display = getWindowManager().getDefaultDisplay();
        viewWidth = AppUtils.getDisplayWidth(display);
        viewHeight = AppUtils.getDisplayHeight(display);
    }


    /**
     * Result of the storage read request made in readIntent: on grant the shared image is loaded,
     * otherwise a rejection dialog is shown and no background is loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppUtils.log("Adjust", "requestCode: " + requestCode + ", permissions: "
                + permissions.toString() + ", grantResults: " + grantResults.toString());
        if (PermissionUtils.isPermissionGranted(grantResults)) {
            loadIntentImage();
        } else {
            PermissionUtils.showReadRejectedDialog(this);
        }
    }

    /**
     * Fetches the image shared through EXTRA_STREAM into a local path, then starts the background
     * load. Without a stream the type is left as it was, so loadChosenImage may fall through to
     * its retry branch.
     */
    private void loadIntentImage() {
        Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        AppUtils.debugLog("Adjust", "imageUri " + imageUri);
        if (imageUri != null) {
            // Raised before the fetch starts so loadChosenImage, called below, knows to wait; both
            // callbacks lower it whatever the outcome.
            photoDownloading = true;
            PhotoUri photo_uri = new PhotoUri(this, imageUri, new Runnable() {
                @Override
                public void run() {
                    photoDownloading = false;
                    AppUtils.log("Adjust", "Success downloading image " + imageUri);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    photoDownloading = false;
                    AppUtils.log("Adjust", "Error downloading image" + imageUri);
                }
            });
            // The path is taken at construction, while the file itself is read only later, once
            // photoDownloading has been cleared.
            chosenPhoto = photo_uri.path;
            type = "photo";
            AppUtils.debugLog("Adjust", "chosenPhoto " + chosenPhoto);
        }
        loadChosenImage();
    }

    /**
     * Decides the session source from the intent in this order: an image shared from the gallery,
     * a background id intent, or else the extras set by another screen of the app. It sets type,
     * chosenBackground or chosenPhoto, backgroundUrl and localCreation, and may request storage
     * permission, in which case loading goes on in onRequestPermissionsResult.
     */
    public void readIntent() {
        //Read intent and read image
        Intent intent = getIntent();
        settings = EditorSettings.getInstance(this);

        localCreation = SettingsFragment.isOfflineMode(this);

        // startingfrom image choser?
        if (AppUtils.isFromGallery(intent)) {
            AppUtils.log("Adjust", "StartingFromGallery");
            if (PermissionUtils.canReadExternalStorage(this)) {
                loadIntentImage();
            } else {
                PermissionUtils.requestReadStorage(this);
            }
        } else if (AppUtils.isBackgroundIntent(intent)) {
            // A missing or empty id falls back to a fixed default id and shows a short error
            // toast, so some background is still loaded.
            chosenBackground = AppUtils.getBackgroundId(intent);
            if (chosenBackground == null || chosenBackground.equals("")) {
                chosenBackground = "3048";
                showToast(getString(R.string.error_short));
            }
            backgroundUrl = ServerManager.getCdnServer(this)
                    + "/cdn/images/photoscripter/" + chosenBackground
                    + ".jpg";
            type = "bg";
            localCreation = SettingsFragment.isOfflineMode(this);
        } else {
            // In this branch the extras bundle must be present; the localcreation extra replaces
            // the offline setting and defaults to true when absent.
            Bundle extras = intent.getExtras();
            chosenBackground = extras.getString("chosenBackground");
            chosenPhoto = extras.getString("chosenPhoto");
            bgName = extras.getString("bgName");
            type = extras.getString("type");
            defaultText = extras.getString("mDefaultText");
            localCreation = extras.getBoolean("localcreation", true);

            backgroundUrl = "";

            AppUtils.log("Adjust", "chosenBackground oncreate: " + chosenBackground + ", type: " + type);
            AppUtils.log("Adjust", "chosenPhoto oncreate: " + chosenPhoto + ", type: " + type);

            // Without an id the address stays empty, and loadChosenImage then loads nothing for
            // type "bg".
            if (chosenBackground != null && !chosenBackground.equals("")) {
                backgroundUrl = ServerManager.getCdnServer(this)
                        + "/cdn/images/photoscripter/" + chosenBackground
                        + ".jpg";
            }
        }
    }

    /**
     * Binds the loader view to its inner image view and starts the load for the current type. For
     * "bg" the load is asynchronous, with clearGoRunnable on success and retryRunnable on failure.
     * For "photo" the local file is decoded, after waiting for any pending fetch. With no type the
     * go item switches to its retry control.
     */
    private void loadChosenImage() {
        //Find image view and populate it with image
        backImage = (LoaderImageView) findViewById(R.id.frame_template_back);
        backImage.setImageView((ImageView) findViewById(R.id.template_back));

        if (type != null) {
            if (type.equals("bg")) {
                if (backgroundUrl != null && !backgroundUrl.equals("")) {
                    backImage.loadImage(backgroundUrl, clearGoRunnable, retryRunnable);
                    // These sizes are read right after starting the load, and saveCapture reads
                    // them again for "bg", so the later values are the ones used for cropping.
                    imageWidth = backImage.getOriginalImageWidth();
                    imageHeight = backImage.getOriginalImageHeight();
                    // Shows the progress wheel on the go item, or the retry control if a failure
                    // was already recorded.
                    showGoProgress();
                }
            } else if (type.equals("photo") && chosenPhoto != null && !chosenPhoto.equals("")) {
                if (!photoDownloading) {
                    loadPhotoBitmap();
                } else {
                    // Polls the download flag once a second on a worker thread, then decodes on
                    // the UI thread because loadPhotoBitmap touches views.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (photoDownloading) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadPhotoBitmap();
                                }
                            });
                        }
                    }).start();
                }
            }
        } else {
            // With no type nothing can be loaded; the go item shows a retry control that calls
            // this method again.
            retryRunnable.run();
        }
    }

    /**
     * Builds the editor in a fixed order: undo bar and detectors, then readIntent, then the touch
     * listener and background load, then the display size and overlay list, then the first overlay
     * or the text picker. Tool buttons and seekbars are wired afterwards on a separate thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust);

        AppUtils.setActionBarTitle(this, getString(R.string.adjust_save), 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        //initialize undo bar
        undoBar = new UndoBar(findViewById(R.id.undobar),
                findViewById(R.id.undobar_button),
                findViewById(R.id.undobar_message), this);

        //Set gesture detectors
        moveDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());
        // The detectors feed MoveListener, ScaleListener and RotateListener, which all act on
        // views.get(selectedIndex).
        scaleDetector = new ScaleGestureDetector(getBaseContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getBaseContext(), new RotateListener());

        //Read activity intent and load proper image
        readIntent();

        //hide tools
        toggleTools(false);

        //Initialize gestures and touch listeners
        frameLayout = (FrameLayout) findViewById(R.id.framelayout);
        // The frame receives every touch, so onTouch does the hit testing itself instead of each
        // overlay handling its own touches.
        frameLayout.setOnTouchListener(this);

        //load chosen image (background or photo)
        loadChosenImage();

        //Get display sizes
        Display display = getWindowManager().getDefaultDisplay();
        // addBubble lays out new overlays with this size, so it must be set before the first
        // overlay is added below.
        viewWidth = AppUtils.getDisplayWidth(display);
        viewHeight = AppUtils.getDisplayHeight(display);

        // The list is created before the first addBubble and before any button listener reads it.
        views = new ArrayList<CustomDrawableView>();

        //Load default text
        if (defaultText == null) {
            // fromStart true marks this as the first text; if the picker is cancelled,
            // onActivityResult then finishes this activity.
            openTextPicker(true);
        } else {
            addBubble(defaultText);
        }

        // Wires every tool button and seekbar; each listener acts on the overlay at selectedIndex
        // and first checks that the list is non-empty or that the index is in range.
        new Thread(new Runnable() {

            @Override
            public void run() {
                toggleButton = (Button) findViewById(R.id.toggle);
                toggleButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (findViewById(R.id.tools).getVisibility() == View.VISIBLE) {
                            toggleTools(false);
                        } else {
                            toggleTools(true);
                        }
                    }
                });
                addButton = (Button) findViewById(R.id.add);
                addButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTextPicker(false);
                    }
                });
                toBackButton = (Button) findViewById(R.id.toback);
                toBackButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The order buttons re-stack the selected overlay and keep views in the
                        // same order as the frame's children.
                        if (views.size() > 0) {
                            moveToBack(views.get(selectedIndex));
                        }
                    }
                });
                toFrontButton = (Button) findViewById(R.id.tofront);
                toFrontButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (views.size() > 0) {
                            moveToFront(views.get(selectedIndex));
                        }
                    }
                });

                zoomButton = (Button) findViewById(R.id.zoomout);
                zoomButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tool button opens its own seekbar and reset button, or closes all
                        // seekbars if that one is already open.
                        toggleSeekbars(R.id.seekBarZ, R.id.buttonZ);
                    }
                });
                rotateRightButton = (Button) findViewById(R.id.rotright);
                rotateRightButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarR, R.id.buttonR);
                    }
                });
                brightnessButton = (Button) findViewById(R.id.bright);
                brightnessButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarB, R.id.buttonB);
                    }
                });
                contrastButton = (Button) findViewById(R.id.contr);
                contrastButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarC, R.id.buttonC);
                    }
                });
                transparencyButton = (Button) findViewById(R.id.transparency);
                transparencyButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarTransparency, R.id.buttonTransparency);
                    }
                });
                hueButton = (Button) findViewById(R.id.hues);
                hueButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarHue, R.id.buttonHue);
                    }
                });
                saturationButton = (Button) findViewById(R.id.saturation);
                saturationButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarSat, R.id.buttonSat);
                    }
                });

                expandWButton = (Button) findViewById(R.id.expandw);
                expandWButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarExpandW, R.id.buttonExpandW);
                    }
                });
                expandHButton = (Button) findViewById(R.id.expandh);
                expandHButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSeekbars(R.id.seekBarExpandH, R.id.buttonExpandH);
                    }
                });

                duplicateButton = (Button) findViewById(R.id.duplicate);
                duplicateButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View vvv) {
                        // Builds a new overlay of the same kind, copies the selected one's state
                        // into it, adds it on top and selects it.
                        if (views.size() > 0) {
                            CustomDrawableView tmp = views.get(selectedIndex);

                            selectedView = new CustomDrawableView(Adjust.this, true, true,
                                    ((FrameLayout) findViewById(R.id.selectionlayout)),
                                    tmp.kind, false);

                            selectedView.setScaleType(ImageView.ScaleType.MATRIX);

                            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                            selectedView.setLayoutParams(params);
                            selectedView.copyFrom(tmp);

                            frameLayout.addView(selectedView);

                            views.add(selectedView);

                            setToolsEnabled(true);
                            selectView(selectedView);
                        }
                    }
                });
                flipHButton = (Button) findViewById(R.id.fliph);
                flipHButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View vvv) {
                        if (views.size() > 0) {
                            CustomDrawableView tmp = views.get(selectedIndex);
                            tmp.flipHorizontal();
                        }
                    }
                });
                flipVButton = (Button) findViewById(R.id.flipv);
                flipVButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View vvv) {
                        if (views.size() > 0) {
                            CustomDrawableView tmp = views.get(selectedIndex);
                            tmp.flipVertical();
                        }
                    }
                });

                closeSeekbarsButton = (Button) findViewById(R.id.buttonCloseSeekbars);
                closeSeekbarsButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSeekbars();
                    }
                });

                SeekBar seekZ = (SeekBar) findViewById(R.id.seekBarZ);
                // Zoom maps progress / 50, so 0..100 becomes scale 0..2 and the default 50 gives
                // 1.0; for example 75 gives 1.5.
                seekZ.setMax(100);
                seekZ.setProgress(50);
                // Each reset button sets progress back to the default, which fires
                // onProgressChanged and so reapplies that default to the selected overlay.
                findViewById(R.id.buttonZ).setOnClickListener(
                        new ResetSeekBarListener(seekZ, 50));
                seekZ.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setUniformScale(
                                    progress / 50f);
                        }
                    }
                });

                SeekBar seekR = (SeekBar) findViewById(R.id.seekBarR);
                // Rotation maps progress - 180, so 0..360 becomes -180..180 degrees and the
                // default 180 means no rotation.
                seekR.setMax(360);
                seekR.setProgress(180);
                findViewById(R.id.buttonR).setOnClickListener(
                        new ResetSeekBarListener(seekR, 180));
                seekR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setRotationDegrees(
                                    progress - 180);
                        }
                    }
                });

                SeekBar seekB = (SeekBar) findViewById(R.id.seekBarB);
                // Brightness maps progress - 100, giving -100..100, with 0 at the default 100.
                seekB.setMax(200);
                seekB.setProgress(100);
                findViewById(R.id.buttonB).setOnClickListener(
                        new ResetSeekBarListener(seekB, 100));
                seekB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setBrightness(
                                    Float.valueOf(progress - 100));
                        }
                    }
                });

                SeekBar seekC = (SeekBar) findViewById(R.id.seekBarC);
                // Contrast maps 1 + (progress - 50) / 100, giving 0.5..1.5; the default 50 gives
                // 1.0 and 80 gives 1.3.
                seekC.setMax(100);
                seekC.setProgress(50);
                findViewById(R.id.buttonC).setOnClickListener(
                        new ResetSeekBarListener(seekC, 50));
                seekC.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setContrast(
                                    1 + (progress - 50) / 100f);
                        }
                    }
                });

                SeekBar seekHue = (SeekBar) findViewById(R.id.seekBarHue);
                // Hue maps ((progress - 100) / 100) cubed times 180, giving -180..180 with finer
                // steps near 0; for example 150 gives 0.125 * 180 = 22.5 and 50 gives -22.5.
                seekHue.setMax(200);
                seekHue.setProgress(100);
                findViewById(R.id.buttonHue).setOnClickListener(
                        new ResetSeekBarListener(seekHue, 100));
                seekHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setHue(
                                    (float) Math.pow(
                                            (progress - 100) / 100f, 3) * 180);
                        }
                    }
                });

                SeekBar seekSat = (SeekBar) findViewById(R.id.seekBarSat);
                // Saturation maps progress / 100, giving 0..3, with 1.0 at the default 100.
                seekSat.setMax(300);
                seekSat.setProgress(100);
                findViewById(R.id.buttonSat).setOnClickListener(
                        new ResetSeekBarListener(seekSat, 100));
                seekSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (views.size() > 0) {
                            views.get(selectedIndex).setSaturation(
                                    progress / 100f);
                        }
                    }
                });

                SeekBar seekTransparency = (SeekBar) findViewById(R.id.seekBarTransparency);
                // Opacity uses progress directly as 0..255, fully opaque by default.
                seekTransparency.setMax(255);
                seekTransparency.setProgress(255);
                findViewById(R.id.buttonTransparency).setOnClickListener(
                        new ResetSeekBarListener(seekTransparency, 255));
                seekTransparency.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Guarded by an index range check, so progress changes while the list is
                        // empty do nothing.
                        if (selectedIndex < views.size()) {
                            views.get(selectedIndex).setOpacity(progress);
                        }
                    }
                });

                SeekBar seekExpandW = (SeekBar) findViewById(R.id.seekBarExpandW);
                // Width stretch maps (progress + 50) / 100, giving 0.5..1.5 with 1.0 at the
                // default 50; for example 20 gives 0.7.
                seekExpandW.setMax(100);
                seekExpandW.setProgress(50);
                findViewById(R.id.buttonExpandW).setOnClickListener(
                        new ResetSeekBarListener(seekExpandW, 50));
                seekExpandW.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (selectedIndex < views.size()) {
                            views.get(selectedIndex).setScaleXFactor((progress + 50) / 100f);
                        }
                    }
                });

                SeekBar seekExpandH = (SeekBar) findViewById(R.id.seekBarExpandH);
                // Height stretch uses the same mapping as the width stretch.
                seekExpandH.setMax(100);
                seekExpandH.setProgress(50);
                findViewById(R.id.buttonExpandH).setOnClickListener(
                        new ResetSeekBarListener(seekExpandH, 50));
                seekExpandH.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (selectedIndex < views.size()) {
                            views.get(selectedIndex).setScaleYFactor((progress + 50) / 100f);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Decodes the chosen photo file, passing 700 to the helper, shows it as the background and
     * records its pixel size for the crop maths, then clears the go progress.
     */
    private void loadPhotoBitmap() {
        Bitmap bitmap_chosenPhoto = GlideHelper.loadBitmapFile(new File(chosenPhoto), 700);
        backImage.setImageBitmap(bitmap_chosenPhoto);

        // Dimensions come from the decoded bitmap rather than from the file.
        imageWidth = bitmap_chosenPhoto.getWidth();
        imageHeight = bitmap_chosenPhoto.getHeight();
        clearGoRunnable.run();
    }

    /**
     * Short toast pinned to the bottom edge.
     */
    void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    /**
     * Entry point of the go action. It refuses with a toast until the background has a drawable
     * and at least one overlay exists. Otherwise it builds a dialog whose picture button saves a
     * single still and opens Done, and whose video button leads to VideoOptions or to the local
     * capture chain, depending on the source and offline mode.
     */
    public void showOutputChoice() {
        //Create dialog to choose between photo and video
        if (!backImage.hasDrawable()) {
            showToast(getString(R.string.wait));
        }
        else {
            if (views.isEmpty()) {
                showToast(getString(R.string.no_message_warning));
            } else {
                AppUtils.log("Adjust", "Create Dialog");
                View pictureorvideo;

                //Initialize dialog view and button listeners
                LayoutInflater factory = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                pictureorvideo = factory.inflate(R.layout.pictureorvideo,
                        (ViewGroup) findViewById(R.id.dialog_choise));

                pictureorvideo.findViewById(R.id.picture_dialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pickerDialog != null) pickerDialog.dismiss();
                        // Saves synchronously with type 100; the cache path fields set by that
                        // save are what Done receives.
                        boolean saved = saveCapture(100, false);
                        if (saved) {
                            Intent myIntent = new Intent(Adjust.this, Done.class);
                            myIntent.putExtra("effid", chosenBackground);
                            myIntent.putExtra("cachepath", cachePath);
                            myIntent.putExtra("cachefileName", cacheFileName);
                            myIntent.putExtra("localcreation", true);
                            startActivityForResult(myIntent, 22);
                        } else {
                            showToast(getString(R.string.wait));
                        }
                    }
                });
                // Online sessions from the gallery or from a background intent hand only the
                // source to VideoOptions; every other case renders locally through startCapture.
                if (AppUtils.isFromGallery(getIntent()) && !localCreation) {
                    pictureorvideo.findViewById(R.id.video_dialog).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (pickerDialog != null) pickerDialog.dismiss();
                                    Intent i = new Intent(Adjust.this,
                                            VideoOptions.class);
                                    i.putExtra("chosenPhoto", chosenPhoto);
                                    i.putExtra("type", "photo");
                                    i.putExtra("localcreation", localCreation);
                                    startActivityForResult(i, 200);
                                }
                            });
                } else if (AppUtils.isBackgroundIntent(getIntent()) && !localCreation) {
                    pictureorvideo.findViewById(R.id.video_dialog).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (pickerDialog != null) pickerDialog.dismiss();
                                    Intent i = new Intent(Adjust.this,
                                            VideoOptions.class);
                                    i.putExtra("type", "bg");
                                    i.putExtra("chosenBackground", chosenBackground);
                                    i.putExtra("localcreation", localCreation);
                                    startActivityForResult(i, 200);
                                }
                            });
                } else {
                    pictureorvideo.findViewById(R.id.video_dialog).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (pickerDialog != null) pickerDialog.dismiss();
                                    startCapture();
                                }
                            });
                }

                // The choice dialog appears only in these cases; otherwise the picture path runs
                // at once through performClick, so no video option is offered.
                if (localCreation || AppUtils.isFromGallery(getIntent())
                        || AppUtils.isBackgroundIntent(getIntent())) {
                    //Create dialog box
                    if (pickerDialog == null)
                        pickerDialog = new AlertDialog.Builder(this).create();

                    // The dialog is created once and reused; setView replaces its content with the
                    // newly inflated layout each time.
                    pickerDialog.setTitle(null);

                    pickerDialog.setView(pictureorvideo, 0, 0, 0, 0);
                    pickerDialog.show();
                    // Width is fixed at 300 dp after show, and the height wraps the content.
                    pickerDialog.getWindow().setLayout(AppUtils.dpToPx(Adjust.this, 300),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    pictureorvideo.findViewById(R.id.picture_dialog).performClick();
                }
            }
        }
    }

    /**
     * Starts the local video capture chain: clears the cancel flag, shows a cancellable progress
     * dialog and runs the first capture stage on the calling thread.
     */
    public void startCapture() {
        cancelled = false;
        loadingDialog = new ProgressDialog2(this, 0, R.string.getting_image, true, dismissListener);
        loadingDialog.show();
        captureRunnable.run();
    }

    /**
     * Dismiss button of the progress dialog: closes it if it is showing and sets the cancel flag.
     * A stage already running finishes, but the next stage runs cancelRunnable instead.
     */
    View.OnClickListener dismissListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            cancelled = true;
        }
    };

    /**
     * Stage one captures the full composition with overlays as type 200; its save task moves on to
     * captureBgRunnable on success.
     */
    Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            if (!cancelled) saveCapture(200, false);
            else cancelRunnable.run();
        }
    };

    /**
     * Stage two captures the background only; its save task moves on to videoRunnable.
     */
    Runnable captureBgRunnable = new Runnable() {
        @Override
        public void run() {
            if (!cancelled) saveCapture(200, true);
            else cancelRunnable.run();
        }
    };

    /**
     * Last stage: puts the editor layout back and, unless cancelled, opens VideoOptions with both
     * cached files.
     */
    Runnable videoRunnable = new Runnable() {

        @Override
        public void run() {
            restoreLayout();
            if (!cancelled) {
                Intent myIntent = new Intent(
                        Adjust.this, VideoOptions.class);
                myIntent.putExtra("chosenBackground",
                        chosenBackground);
                myIntent.putExtra("cachepath", cachePath);
                myIntent.putExtra("cachefileName", cacheFileName);
                myIntent.putExtra("cachepathOB", cachePathOB);
                myIntent.putExtra("cachefileNameOB", cacheFileNameOB);
                myIntent.putExtra("localcreation", localCreation);
                startActivityForResult(myIntent, 22);
            } else cancelRunnable.run();
        }
    };

    /**
     * Shared failure and cancel path: puts the editor layout back and tells the user.
     */
    Runnable cancelRunnable = new Runnable() {

        @Override
        public void run() {
            restoreLayout();
            showToast(getString(R.string.action_canceled));
        }
    };


    /**
     * Reverses hideForCapture. The zoom seekbar is toggled twice when overlays exist: if it was
     * hidden, the first call opens it and the second closes all seekbars; if it was open, the
     * first call closes all and the second opens it again.
     */
    private void restoreLayout() {
        findViewById(R.id.selectionlayout).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout).setVisibility(View.VISIBLE);
        findViewById(R.id.panel).setVisibility(View.VISIBLE);
        if (views.size() > 0) {
            toggleSeekbars(R.id.seekBarZ, R.id.buttonZ);
            toggleSeekbars(R.id.seekBarZ, R.id.buttonZ);
        }
    }

    /**
     * Prepares the screen for rendering: hides the tool panel, seekbars and undo bar, and makes
     * the selection layer invisible so selection marks stay out of the image. With only_background
     * the overlay frame is hidden too, so only the background is drawn. INVISIBLE keeps those
     * layers' space in the layout.
     */
    private void hideForCapture(boolean only_background) {
        findViewById(R.id.panel).setVisibility(View.GONE);
        hideSeekbars();
        undoBar.setHidden(true);
        findViewById(R.id.selectionlayout).setVisibility(View.INVISIBLE);
        if (only_background)
            findViewById(R.id.framelayout).setVisibility(View.INVISIBLE);
    }

    /**
     * PNG is used only in offline creation, when the PNG setting is chosen or for video captures
     * (type 200); every other case is JPEG, so an online session with type 200 still gets JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat(int type) {
        return localCreation && (
                SettingsFragment.getImageFormat(Adjust.this).equals("PNG")
                        || type == 200)
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG;
    }

    /**
     * File extension matching the chosen format.
     */
    private String getFormatName(Bitmap.CompressFormat compress_format) {
        return compress_format == Bitmap.CompressFormat.PNG
                ? "png" : "jpg";
    }

    /**
     * Picks the output file and stores its folder and name in the fields later sent as extras. For
     * type "bg" the background-only name is the background id plus extension, so the same file is
     * found again on a later run; other captures get a name from FileSaver.uniqueFileName in the
     * cache directory.
     */
    private File getOutputFile(boolean only_background, String format) {
        File tempFile;
        if (only_background) {
            cachePathOB = AppUtils
                    .getCacheDirectory(Adjust.this)
                    .getAbsolutePath();
            if (type.equals("bg")) {
                cacheFileNameOB = chosenBackground + "."
                        + format;
            } else {
                cacheFileNameOB = FileSaver.uniqueFileName(
                        this, cachePathOB,
                        "DorneTec", format);
            }
            tempFile = new File(cachePathOB, cacheFileNameOB);
        } else {
            cachePath = AppUtils
                    .getCacheDirectory(Adjust.this)
                    .getAbsolutePath();
            cacheFileName = FileSaver.uniqueFileName(
                    this, cachePath,
                    "DorneTec", format);
            tempFile = new File(cachePath, cacheFileName);
        }
        return tempFile;
    }

    /**
     * Renders the editing area to a file. Type 100 saves a still synchronously and restores the
     * layout at once. Type 200 starts an asynchronous save task whose success callback moves the
     * capture chain on and whose failure runs cancelRunnable. Returns false only when an exception
     * is thrown while starting the save; async failures are reported through the callbacks
     * instead.
     */
    public boolean saveCapture(int type, boolean only_background) {

        Bitmap.CompressFormat compress_format = getCompressFormat(type);
        String format = getFormatName(compress_format);

        AppUtils.log("Adjust", "format: " + format);

        File temp_file = getOutputFile(only_background, format);

        boolean result;
        // A non-empty background-only file already on disk skips rendering and goes straight to
        // the video screen.
        if (temp_file.exists() && temp_file.length() > 0 && only_background) {
            videoRunnable.run();
            result = true;
        } else {
            try {
                hideForCapture(only_background);

                // Sizes are taken from the laid-out top view after the tools are hidden.
                viewHeight = findViewById(R.id.top)
                        .getHeight();
                viewWidth = findViewById(R.id.top).getWidth();

                // For backgrounds the size is read from the loader at this point, after the
                // download; photo sizes were set in loadPhotoBitmap.
                if (this.type.equals("bg")) {
                    imageWidth = backImage.getOriginalImageWidth();
                    imageHeight = backImage.getOriginalImageHeight();
                }
                // The background is fitted inside the view keeping its aspect ratio, so the
                // smaller ratio wins. Example: a 1080x1500 view and a 700x1000 image give
                // min(1.543, 1.5) = 1.5, a 1050x1500 fitted area, and offsets lensX = 15 and lensY
                // = 0.
                final Float lens_scale = Math.min(viewWidth
                        / (float) imageWidth, viewHeight
                        / (float) imageHeight);
                final int lens_width = Math.round(imageWidth
                        * lens_scale);
                final int lens_height = Math.round(imageHeight
                        * lens_scale);

                lensX = Math.round((viewWidth - lens_width) / 2f);
                lensY = Math.round((viewHeight - lens_height) / 2f);

                AppUtils.log("Adjust",
                        "lw " + imageWidth
                                + " lh " + imageHeight
                                + " vw " + viewWidth
                                + " vh " + viewHeight
                                + " lensscale " + lens_scale
                                + " lwidth " + lens_width
                                + " lheight "
                                + lens_height);

                // Cropping to the fitted image area leaves the letterbox margins out of the
                // output.
                Rect crop_rect = new Rect(lensX, lensY,
                        lensX + lens_width, lensY + lens_height);

                if (type == 100) {
                    int final_width, final_height;
                    // A still is never smaller than the source image. When the image was enlarged
                    // to fit (scale 1.5 above), the output is the fitted 1050x1500. When it was
                    // shrunk, e.g. 2000x1500 in a 1000x1200 view at scale 0.5, the output uses the
                    // source size 2000x1500.
                    if (lens_scale >= 1) {
                        final_width = lens_width;
                        final_height = lens_height;
                    } else {
                        final_width = imageWidth;
                        final_height = imageHeight;
                    }

                    AppUtils.log("Adjust", "final_width: " + final_width);
                    AppUtils.log("Adjust", "final_height: " + final_height);

                    ImageUtils.saveViewToFile(this,
                            findViewById(R.id.top),
                            crop_rect, final_width,
                            final_height, temp_file,
                            compress_format);
                    restoreLayout();
                } else if (only_background) {
                    // Both async paths pass the source image size as the output size.
                    new ImageUtils.ViewSaveTask(Adjust.this,
                            findViewById(R.id.top),
                            crop_rect, imageWidth,
                            imageHeight, temp_file,
                            compress_format, 0, videoRunnable,
                            cancelRunnable)
                            .execute();
                } else {
                    new ImageUtils.ViewSaveTask(Adjust.this,
                            findViewById(R.id.top),
                            crop_rect, imageWidth,
                            imageHeight, temp_file,
                            compress_format, 0, captureBgRunnable,
                            cancelRunnable)
                            .execute();
                }
                result = true;
            } catch (Exception e) {
                // Restores the layout after a failed still capture.
                if (type == 100) restoreLayout();
                result = false;
            }
        }
        return result;
    }

    /**
     * Opens the text picker with request code 23; onActivityResult adds an overlay from its result
     * or, for a cancelled start, finishes.
     */
    public void openTextPicker(boolean fromStart) {
        Intent i = new Intent(getBaseContext(), PickText.class);
        i.putExtra("fromStart", fromStart);
        startActivityForResult(i, 23);
    }

    /**
     * Shows or hides the tool row and swaps the toggle button icon; hiding also closes any open
     * seekbar.
     */
    public void toggleTools(Boolean show) {
        if (show) {
            findViewById(R.id.tools).setVisibility(View.VISIBLE);
            findViewById(R.id.toggle).setBackgroundResource(
                    R.drawable.menu_back);
        } else {
            findViewById(R.id.tools).setVisibility(View.GONE);
            findViewById(R.id.toggle).setBackgroundResource(
                    R.drawable.menu_next);
            hideSeekbars();
        }
    }

    /**
     * Enables or disables every per-overlay tool; the toggle and add buttons are left alone.
     */
    public void setToolsEnabled(Boolean b) {
        findViewById(R.id.transparency).setEnabled(b);
        findViewById(R.id.expandh).setEnabled(b);
        findViewById(R.id.expandw).setEnabled(b);

        findViewById(R.id.flipv).setEnabled(b);
        findViewById(R.id.fliph).setEnabled(b);
        findViewById(R.id.duplicate).setEnabled(b);

        findViewById(R.id.tofront).setEnabled(b);
        findViewById(R.id.toback).setEnabled(b);

        findViewById(R.id.zoomout).setEnabled(b);
        findViewById(R.id.rotright).setEnabled(b);
        findViewById(R.id.contr).setEnabled(b);
        findViewById(R.id.bright).setEnabled(b);
        findViewById(R.id.saturation).setEnabled(b);
        findViewById(R.id.hues).setEnabled(b);
    }

    /**
     * Moves an overlay to the bottom of the stack. Its list entry goes to index 0, then each other
     * overlay is brought to the front in list order, so the frame's child order matches. Example:
     * [A, B, C] with C moved back becomes [C, A, B]; A and then B are raised, leaving C lowest. C
     * stays selected because the loop starts at 1.
     */
    protected void moveToBack(CustomDrawableView cdv) {
        views.remove(cdv);
        views.add(0, cdv);
        selectView(cdv);
        for (int i = 1; i < views.size(); i++) {
            CustomDrawableView cdv_tmp = views.get(i);
            cdv_tmp.deselect();
            cdv_tmp.bringToFront();
            cdv_tmp.invalidate();
        }
        frameLayout.invalidate();
    }

    /**
     * Makes cdv the only selected overlay and points selectedIndex and selectedView at it; cdv
     * must already be in views, or indexOf gives -1.
     */
    private void selectView(CustomDrawableView cdv) {
        for (CustomDrawableView v2 : views) {
            v2.deselect();
        }
        selectedIndex = views.indexOf(cdv);
        cdv.select();
        AppUtils.log("BTN_CUTOUT", "enabled: " + (cdv.mask != null));
        selectedView = cdv;
    }

    /**
     * Moves an overlay to the top in both the list and the frame, e.g. [A, B, C] with A becomes
     * [B, C, A], and selects it.
     */
    private void moveToFront(CustomDrawableView cdv) {
        views.remove(cdv);
        views.add(cdv);
        cdv.bringToFront();
        selectView(cdv);
        frameLayout.invalidate();
    }

    /**
     * Records that a load failed, so a progress wheel requested later shows the retry control
     * instead.
     */
    private boolean goRetryPending = false;

    /**
     * Failure callback of the background load. It sets the pending flag even before the menu
     * exists; once goItem exists, it shows a tappable retry view that clears the flag and calls
     * loadChosenImage again.
     */
    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.log("Adjust", "set go retry goItem:" + goItem);
            goRetryPending = true;
            if (goItem != null) {
                final View abprogress = ((LayoutInflater) getBaseContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.retry_load, null);
                abprogress.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        goRetryPending = false;
                        AppUtils.log("Adjust", "load retried");
                        loadChosenImage();
                    }
                });
                goProgress = false;
                MenuItemCompat.setActionView(goItem, abprogress);
                AppUtils.log("Adjust", "load failed");
            }
        }
    };

    /**
     * Shows the progress wheel on the go item unless a failure is pending, in which case the retry
     * view is shown. Does nothing before the menu is created; onCreateOptionsMenu repeats the
     * check then.
     */
    private void showGoProgress(){
        //Unless a retry is pending
        if (goItem != null) {
            if (!goRetryPending) {
                AppUtils.log("Adjust", "set go progress");
                View abprogress = ((LayoutInflater) getBaseContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.progress_wheel, null);
                MenuItemCompat.setActionView(goItem, abprogress);
                goProgress = true;
            } else retryRunnable.run();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate menu
        getMenuInflater().inflate(R.menu.go, menu);
        // The menu may be created before or after the background load ends, so the go item state
        // is set here from whether a drawable is present.
        goItem = menu.findItem(R.id.menu_go);

        if (!backImage.hasDrawable()) {
            showGoProgress();
        } else {
            clearGoRunnable.run();
        }

        return true;
    }

    /**
     * Success callback of the background load and of the photo path: clears the go item's action
     * view and both flags, and does nothing before the menu exists.
     */
    Runnable clearGoRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            if (goItem != null) {
                AppUtils.log("Adjust", "unset go progress");
                MenuItemCompat.setActionView(goItem, null);
                goProgress = false;
                goRetryPending = false;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // With overlays present, the result is RESULT_CANCELED with the original extras plus the
        // selected overlay's photoPath as mDefaultText, so the caller can reopen the editor with
        // that text.
        if (!views.isEmpty()) {
            String textPath = views.get(selectedIndex).photoPath;
            Intent i = new Intent();
            i.putExtras(getIntent().getExtras());
            i.putExtra("mDefaultText", textPath);
            setResult(RESULT_CANCELED, i);
        }
        super.onBackPressed();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        //Catch options selected
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_go:
                if (!AppConfig.debugServer) {
                    showOutputChoice();
                } else {
                    if (goDialog == null) {
                        goDialog = ServerDialog
                                .create(Adjust.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        showOutputChoice();
                                    }
                                });
                    }
                    goDialog.show();
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmaps of every overlay and of the undo candidate, clears the background and
        // detaches the overlays.
        for(CustomDrawableView cdv : views) cdv.releaseBitmaps();
        undoChildIndex = 0;
        undoListIndex = 0;
        if (backImage!=null) backImage.clear();

        if (frameLayout != null) frameLayout.removeAllViews();
        if (views != null) views.clear();
        if (undoneView != null) undoneView.releaseBitmaps();
        super.onDestroy();
    }

    /**
     * Handles all touches on the frame. Every event goes to the move and scale detectors, and to
     * the rotate detector only while the rotation seekbar is open. A down event hit-tests the
     * overlays and selects the one hit; an up event may remove the selected overlay when released
     * on its icon.
     */
    @Override
    public boolean onTouch(View view, MotionEvent me) {
        //Clear go progress
        if (goProgress && backImage.hasDrawable())
            clearGoRunnable.run();

        //Select views with corresponding touch listener and remove views as needed
        moveDetector.onTouchEvent(me);
        scaleDetector.onTouchEvent(me);
        if (rotating) rotateDetector.onTouchEvent(me);

        if (me.getAction() == MotionEvent.ACTION_UP) {
            removeTouchedView(view, me);
        } else if (me.getAction() == MotionEvent.ACTION_DOWN) {
            // One-based index of the overlay hit, or 0 for none.
            int tmp = getTouchedIndex(me);

            for (int i = 0; i < views.size(); i++) {
                views.get(i).deselect();
            }
            if (tmp > 0) {
                setToolsEnabled(true);

                noTouchTarget = false;
                // Example: with three overlays and the top one hit, findTouchedIndex returns 3 and
                // the index becomes 2.
                selectedIndex = tmp - 1;
                if (views.size() > 0) {
                    selectedView = views.get(selectedIndex);
                    // Seeds the pinch scale from the overlay's current scale, so a new pinch
                    // continues from its present size.
                    scaleFactor = selectedView.scaleY;
                    selectView(selectedView);
                    view.performClick();
                    // Syncing the seekbars fires their change listeners, which reapply the
                    // overlay's values; setUniformScale right after sets the scale back to
                    // scaleFactor.
                    syncSeekBars(selectedView);
                    AppUtils.log("ontouch", "scale " + selectedView.scaleY + "  mscalefactor " + scaleFactor);
                    selectedView.setUniformScale(scaleFactor);
                    // Stores the overlay's path in the activity intent under the key "Adjust".
                    getIntent().putExtra("Adjust",
                            "v.photoPath: " + selectedView.photoPath);
                }

            } else {
                // A miss keeps the previous selection highlighted; only when no overlay exists are
                // the tools disabled and removal blocked.
                if (views.size() > 0) {
                    views.get(selectedIndex).select();
                } else {
                    noTouchTarget = true;
                    setToolsEnabled(false);
                }
            }

        }
        return true;
    }

    private int getTouchedIndex(MotionEvent me) {
        // A touch on the selected overlay's remove icon counts as a hit on it even outside its
        // bounds; otherwise the overlays are hit-tested.
        return (selectedView != null && selectedView.isTouchOnRemoveIcon(me)) ?
                selectedIndex + 1 : findTouchedIndex(me);
    }
    /**
     * Searches from the top of the stack down, so where overlays overlap the one drawn on top
     * wins; returns the list index plus one, or 0 when no overlay contains the touch.
     */
    public int findTouchedIndex(MotionEvent me){
        // find whether the touch is inside any of the drawables
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isTouchInside(me)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * On release over the selected overlay's edit icon, detaches that overlay from the frame and
     * the list, puts its thumbnail in the undo bar and keeps it as undoneView with its positions.
     * It then selects the bottom overlay, or disables the tools when none are left.
     */
    private void removeTouchedView(View view, MotionEvent me) {
        if (!noTouchTarget
                && selectedView.isTouchOnEditIcon(me)) {
            view.performClick();
            if (views.size() > 0) {
                CustomDrawableView tmp = views
                        .get(selectedIndex);
                frameLayout.removeView(tmp);
                views.remove(tmp);

                ImageView thumb = (ImageView) findViewById(R.id.thumb_undo);
                thumb.setImageBitmap(tmp.getThumb());

                tmp.hideCloseView();

                // Only one removal can be undone; the previous candidate's bitmaps are freed
                // first.
                if (undoneView != null) undoneView.releaseBitmaps();
                undoneView = tmp;
                undoListIndex = selectedIndex;
                undoChildIndex = frameLayout
                        .indexOfChild(tmp);

            }
            if (views.size() == 0) {
                hideSeekbars();
                setToolsEnabled(false);
            } else {
                selectView(views.get(0));
            }

            undoBar.show(false,
                    getString(R.string.undobar_sample_message), null);
        }

    }

    /**
     * Reinserts the last removed overlay at its saved positions, reselects it and raises it to the
     * top; clearing undoneView makes a second undo do nothing.
     */
    @Override
    public void onUndo(Parcelable token) {
        // perform the undo
        if (views != null && undoneView != null) {
            frameLayout.addView(undoneView, undoChildIndex);
            views.add(
                    undoListIndex,
                    undoneView);
            undoneView.showCloseView();
            undoneView = null;

            selectedIndex = undoListIndex;
            setToolsEnabled(true);
            views.get(selectedIndex).select();
            moveToFront(views.get(selectedIndex));
            AppUtils.log("Adjust", "Entro ONUNDO");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning screen closes the choice and loading dialogs. On success, request 23 adds
        // the picked text as an overlay and request 45 shows an internet error toast when error is
        // above 0. A cancelled text picker that was opened at start finishes this activity.
        AppUtils.log("Adjust", "Adjust");
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 23:
                    selectedBubble = data.getStringExtra("mSelectedBubble");
                    addBubble(selectedBubble);
                    break;
                case 45:

                    try {
                        int error = data.getIntExtra("error", 0);

                        if(error>0)
                            Toast.makeText(this, getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        AppUtils.log("Adjust", "error on result");
                        AppUtils.logException(e);
                    }
                    break;
            }

        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == 23) {
                if (data != null && data.getBooleanExtra("fromStart", false)) {
                    finish();
                }
            }
        }
    }

    /**
     * Creates an overlay from the given path, sized to the stored display size, adds it on top of
     * the frame and the list, and selects it.
     */
    private void addBubble(String bubbleImage) {
        AppUtils.log("Adjust", "bubbleImage: " + bubbleImage);
        AppUtils.log("Adjust", "mVW: " + viewWidth);
        AppUtils.log("Adjust", "mVH: " + viewHeight);

        selectedView = new CustomDrawableView(this, true, true,
                ((FrameLayout) findViewById(R.id.selectionlayout)),
                2, false);
        selectedView.loadPhoto(bubbleImage, viewWidth, viewHeight,
                0, 0, false, 700, true, true);
        selectedView.setScaleType(ImageView.ScaleType.MATRIX);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        selectedView.setLayoutParams(params);
        if (views.size() > 0) {
            views.get(selectedIndex).deselect();
        }
        frameLayout.addView(selectedView);

        views.add(selectedView);
        selectView(selectedView);
        views.get(selectedIndex).bringToFront();
    }

    /**
     * Click listener that puts a seekbar back at its default; the seekbar's change listener then
     * applies that default to the selected overlay.
     */
    class ResetSeekBarListener implements View.OnClickListener {
        int resetValue;
        SeekBar seekBar;

        public ResetSeekBarListener(SeekBar seekBar, int resetValue) {
            this.resetValue = resetValue;
            this.seekBar = seekBar;
        }

        @Override
        public void onClick(View v) {
            seekBar.setProgress(resetValue);
        }

    }

    /**
     * Drags the selected overlay by the detector's movement delta, truncated to whole pixels.
     */
    private class MoveListener extends
            MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (views.size() > 0) {
                if (selectedIndex < views.size()) {
                    views.get(selectedIndex).moveBy(
                            (int) detector.getDelta().x,
                            (int) detector.getDelta().y);
                }
            }
            return true;
        }
    }

    /**
     * Pinch scaling multiplies the running scale by each step and clamps it to 0.1..5, e.g. 1.0
     * followed by a 1.2 step gives 1.2. The zoom seekbar is then set to scaleY * 50.
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));
            if (views.size() > 0) {
                if (selectedIndex < views.size()) {
                    views.get(selectedIndex).setUniformScale(scaleFactor);
                    ((SeekBar) findViewById(R.id.seekBarZ)).setProgress((int) (views
                            .get(selectedIndex).scaleY * 50));
                }
            }
            return true;
        }
    }

    /**
     * Turns the selected overlay by subtracting the detector's rotation and mirrors the result on
     * the rotation seekbar at degrees + 180, so -30 degrees shows as 150.
     */
    private class RotateListener extends
            RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            if (views.size() > 0) {
                if (selectedIndex < views.size()) {
                    CustomDrawableView view = views.get(selectedIndex);
                    view.rotationDegrees = (int) (view.rotationDegrees - detector
                            .getRotation());
                    ((SeekBar) findViewById(R.id.seekBarR))
                            .setProgress(views.get(selectedIndex).rotationDegrees + 180);
                }
            }
            return true;
        }
    }

    /**
     * Opens one seekbar with its reset button, closing any other first, or closes all of them if
     * it was already open. Opening the rotation seekbar turns on two-finger rotation.
     */
    private void toggleSeekbars(int seekbar_id, int button_id) {
        if (findViewById(seekbar_id).getVisibility() == View.VISIBLE) {
            hideSeekbars();
        } else {
            hideSeekbars();
            if (seekbar_id == R.id.seekBarR) rotating = true;
            findViewById(R.id.topSeekbars)
                    .setVisibility(View.VISIBLE);
            findViewById(seekbar_id).setVisibility(View.VISIBLE);
            findViewById(button_id).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonCloseSeekbars).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the seekbar row and every seekbar and reset button, and ends rotation mode.
     */
    private void hideSeekbars() {
        rotating = false;

        findViewById(R.id.topSeekbars).setVisibility(View.GONE);
        findViewById(R.id.buttonCloseSeekbars).setVisibility(View.GONE);

        findViewById(R.id.buttonZ).setVisibility(View.GONE);
        findViewById(R.id.buttonB).setVisibility(View.GONE);
        findViewById(R.id.buttonR).setVisibility(View.GONE);
        findViewById(R.id.buttonC).setVisibility(View.GONE);
        findViewById(R.id.buttonHue).setVisibility(View.GONE);
        findViewById(R.id.buttonSat).setVisibility(View.GONE);
        findViewById(R.id.buttonTransparency)
                .setVisibility(View.GONE);
        findViewById(R.id.buttonExpandH).setVisibility(View.GONE);
        findViewById(R.id.buttonExpandW).setVisibility(View.GONE);

        findViewById(R.id.seekBarTransparency).setVisibility(View.GONE);
        findViewById(R.id.seekBarZ).setVisibility(View.GONE);
        findViewById(R.id.seekBarB).setVisibility(View.GONE);
        findViewById(R.id.seekBarR).setVisibility(View.GONE);
        findViewById(R.id.seekBarC).setVisibility(View.GONE);
        findViewById(R.id.seekBarHue).setVisibility(View.GONE);
        findViewById(R.id.seekBarSat).setVisibility(View.GONE);
        findViewById(R.id.seekBarExpandH).setVisibility(View.GONE);
        findViewById(R.id.seekBarExpandW).setVisibility(View.GONE);

    }

    /**
     * Inverse of the seekbar mappings, so the bars show the values of the newly selected overlay.
     * Example: contrast 1.3 gives (0.3 * 100) + 50 = 80, and hue 22.5 gives cbrt(0.125) * 100 +
     * 100 = 150.
     */
    private void syncSeekBars(CustomDrawableView cdv) {
        ((SeekBar) findViewById(R.id.seekBarTransparency))
                .setProgress(cdv.opacity);
        ((SeekBar) findViewById(R.id.seekBarZ))
                .setProgress(Math.round(cdv.scaleY * 50));
        ((SeekBar) findViewById(R.id.seekBarR))
                .setProgress(Math.round(cdv.rotationDegrees + 180));
        ((SeekBar) findViewById(R.id.seekBarB))
                .setProgress(Math.round(cdv.brightness + 100));
        ((SeekBar) findViewById(R.id.seekBarC))
                .setProgress(Math.round((cdv.contrast - 1f) * 100f + 50f));
        ((SeekBar) findViewById(R.id.seekBarHue))
                .setProgress(Math.round((float) Math.cbrt(cdv.hue / 180f) * 100f) + 100);
        ((SeekBar) findViewById(R.id.seekBarSat))
                .setProgress(Math.round(cdv.saturation * 100f));
        ((SeekBar) findViewById(R.id.seekBarExpandW))
                .setProgress(Math.round(cdv.scaleXFactor * 100f - 50f));
        ((SeekBar) findViewById(R.id.seekBarExpandH))
                .setProgress( Math.round(cdv.scaleYFactor * 100f - 50f));
    }
}
