/*
 * Shows one creation in a pager page: its image or looping video, a title and author that open web
 * pages, the app it was made with, a link to that app's store page, optional info text and the
 * comment count. newInstance packs a FeaturedItem into the argument Bundle, and onCreate unpacks
 * it into fields. onCreateView binds the views, then onActivityCreated picks video or image by
 * extension before populateViews fills in the text and click handlers. The two video flags are
 * shared between startVideo and its MediaPlayer listeners.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.MLApplication;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.FileReadyCallback;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.SizeChangedCallback;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.views.ProgressWheel;
import com.obvotra.components.views.TouchImageView;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.Locale;

public class UserCreationPreviewFragment extends Fragment{

    private String appName;
    private ImageView appIcon;
    private String extension;
    private ImageView playButton;

    private String creationId;
    private String previewUrl;
    private String author;
    private String title;
    private String otherText;
    private String creationLink;
    private String url;
    private String userId;
    private String commentCount;

    private TouchImageView image;
    /**
     * URL of the still image, set by loadImage.
     */
    String creationPath;
    /**
     * videoError is set by the error listener and read by the completion listener. videoStarted is
     * true once the video URI has been set, so startVideo can tell a first load from a resume.
     */
    private boolean videoError;
    private boolean videoStarted;

    View previewBox;
    View playLinkView;
    View commentLinkView;
    LinearLayout creationLayout;
    TextView titleView;
    TextView authorView;
    TextView createdByView;
    TextView infoView;
    TextView commentCountView;
    ImageView photomontagerIcon;
    ImageView superphotoIcon;
    ImageView photofacerIcon;
    ImageView dornetecIcon;
    ImageView pixanimatorIcon;
    ImageView paintleIcon;
    ImageView amazonIcon;
    ImageView playIcon;

    private ProgressWheel progressWheel;

    private VideoView videoView;

    /**
     * Every FeaturedItem field goes in under a string key that loadArguments reads back, so both
     * methods must use the same keys. Keeping the data in arguments rather than fields lets the
     * system rebuild the fragment from its saved state.
     */
    static UserCreationPreviewFragment newInstance(FeaturedItem item) {
        UserCreationPreviewFragment fragment = new UserCreationPreviewFragment();
        Bundle args = new Bundle();
        args.putString("app", item.app);
        args.putString("author", item.author);
        args.putString("ext", item.ext);
        args.putString("id", item.id);
        args.putString("link", item.link);
        args.putString("other", item.other);
        args.putString("preview", item.thumbUrl);
        args.putString("title", item.title);
        args.putString("url", item.url);
        args.putString("comments", item.comments);
        args.putString("user_id", item.userId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before any view exists, because onActivityCreated and
        // populateViews depend on these fields.
        loadArguments();
    }

    private void loadArguments() {
        // With no arguments every field becomes the empty string. With arguments present, a key
        // that was never put gives null from Bundle.getString.
        appName = (getArguments() != null ? getArguments().getString("app") : "");
        author = (getArguments() != null ? getArguments().getString("author") : "");
        extension = (getArguments() != null ? getArguments().getString("ext") : "");
        creationId = (getArguments() != null ? getArguments().getString("id") : "");
        creationLink = (getArguments() != null ? getArguments().getString("link") : "");
        otherText = (getArguments() != null ? getArguments().getString("other") : "");
        previewUrl = (getArguments() != null ? getArguments().getString("preview") : "");
        title= (getArguments() != null ? getArguments().getString("title") : "");
        url = (getArguments() != null ? getArguments().getString("url") : "");
        commentCount = (getArguments() != null ? getArguments().getString("comments") : "");
        userId = (getArguments() != null ? getArguments().getString("user_id") : "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation choice is repeated 200 ms later rather than at once, using the same 480
        // dp rule as populateViews. The activity check drops it if the fragment has been detached
        // in between.
        creationLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;
                int width = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());

                if (width <= AppUtils.dpToPxFloat(getActivity(), 480)) {
                    creationLayout.setOrientation(LinearLayout.VERTICAL);
                } else {
                    creationLayout.setOrientation(LinearLayout.HORIZONTAL);
                }
            }
        }, 200);

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = null;
        // Without a parent container no view is made and null is returned.
        if (container == null)
            return null;

        rootView = (ViewGroup) inflater.inflate(
                AppResources.LayoutIds.user_creation_preview,
                container, false);

        // Each lookup is kept in a field because populateViews, the video methods and loadImage
        // use these views later.
        playButton = (ImageView) rootView.findViewById(AppResources.IdRes.usercreationpreview_play);
        progressWheel = (ProgressWheel) rootView.findViewById(AppResources.IdRes.usercreationpreview_progress);
        videoView = (VideoView) rootView.findViewById(AppResources.IdRes.usercreationpreview_video);
        previewBox = rootView.findViewById(AppResources.IdRes.usercreation_preview_box);
        creationLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.usercreationpreview_creationlayout);
        titleView = (TextView) rootView.findViewById(AppResources.IdRes.usercreationpreview_creationtitle);
        authorView = (TextView) rootView.findViewById(AppResources.IdRes.usercreationpreview_creationuser);
        image = (TouchImageView) rootView.findViewById(AppResources.IdRes.usercreation_imageview);
        createdByView = (TextView) rootView.findViewById(AppResources.IdRes.usercreationpreview_createdby);
        playLinkView = rootView.findViewById(AppResources.IdRes.usercreationpreview_created_playlink);
        infoView = (TextView) rootView.findViewById(AppResources.IdRes.usercreationpreview_creationinfo);
        photomontagerIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_photomontager);
        superphotoIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_superphoto);
        photofacerIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_photofacer);
        dornetecIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_dornetec);
        pixanimatorIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_pixanimator);
        paintleIcon = (ImageView) rootView.findViewById(AppResources.IdRes.usercreation_icon_paintle);
        amazonIcon = (ImageView)rootView.findViewById(AppResources.IdRes.usercreation_amazon);
        playIcon = (ImageView)rootView.findViewById(AppResources.IdRes.usercreation_playicon);
        commentCountView = (TextView) rootView.findViewById(AppResources.IdRes.usercreation_commentnumber);
        commentLinkView = rootView.findViewById(AppResources.IdRes.usercreationpreview_created_commentlink);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only IllegalStateException from the setup below is caught and logged; any other
        // exception propagates.
        try {
            super.onActivityCreated(savedInstanceState);
            AppUtils.logDebug("PreviewFragment", "onCreate");

            // extension must not be null here. Only exactly "mp4" takes the video path; any other
            // value loads a still image.
            if (extension.equals("mp4")) {
                setupVideo();
            } else {
                loadImage();
            }
            populateViews();
        }catch(IllegalStateException ise){
            AppUtils.logError("PreviewFragment", ""+ise);

        }
    }

    private void populateViews() {

        // Shared by the title and the comment icon, so both open the same page: the assets server
        // followed by /creations/ and the creation id.
        View.OnClickListener commentListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open comments
                try {
                    Intent featured_intent = new Intent(Intent.ACTION_VIEW);

                    featured_intent.setData(Uri.parse(ServerManager.getAssetsServer(getActivity()) + "/creations/" + creationId));
                    startActivity(featured_intent);
                }catch (Exception e){
                    AppUtils.logError("link", "Cannot open link");
                }
            }
        };

        // Title and author are underlined to mark them as tappable.
        SpannableString ss1=  new SpannableString(title);
        SpannableString ss_by = new SpannableString(" " + getString(AppResources.StringIds.by).toLowerCase(Locale.getDefault()) + " ");
        SpannableString ss2=  new SpannableString(author);
        SpannableString ss3=  new SpannableString(" (");
        SpannableString ss4=  new SpannableString(")");
        ss1.setSpan(new UnderlineSpan(), 0, ss1.length(), 0);
        ss2.setSpan(new UnderlineSpan(), 0, ss2.length(), 0);

        // English shows " by <author>" using the lowercased by string, while every other locale
        // shows " (<author>)". Tapping the author opens the user's creations page, built from
        // userId.
        if (AppUtils.getLocaleCode(getActivity()).equals("en"))
            authorView.setText(TextUtils.concat(ss_by, ss2));
        else
            authorView.setText(TextUtils.concat(ss3, ss2, ss4));
        titleView.setText(ss1);
       titleView.setOnClickListener(commentListener);

        authorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the user's creations page
                try {
                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);

                    linkIntent.setData(Uri.parse("http://www.app.example/user-creations.php?user_id=" + userId));
                    startActivity(linkIntent);
                } catch (Exception e) {
                    AppUtils.logError("link", "Cannot open link");
                }
            }
        });

        // Stacks the preview above the text on narrow screens. If dpToPxFloat gives 1440 for 480
        // dp, a 1080-pixel-wide display makes the layout vertical and a 1920-pixel one horizontal.
        int width = AppUtils.getDisplayWidth(getActivity().getWindowManager().getDefaultDisplay());

        if (width <= AppUtils.dpToPxFloat(getActivity(), 480)) {
            creationLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            creationLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        //listener for market_link
        createdByView.setText(buildMadeWithText(appName));
        // The matching icon is made visible; an app outside the known list shows playIcon instead.
        appIcon = iconForApp(appName);
        appIcon.setVisibility(View.VISIBLE);
        playLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);

                    // An unknown app gives an empty URL here. Any failure to start the activity is
                    // caught and only logged.
                    marketLaunch.setData(Uri.parse(marketUrlForApp(appName)));
                    startActivity(marketLaunch);
                } catch (Exception e) {
                    AppUtils.logError("market", "Error launching market app");
                }
            }
        });

        //show info text if present
        if (otherText == null || otherText.equals("")) {
            infoView.setVisibility(View.GONE);
        } else {
            infoView.setText(otherText);
            infoView.setVisibility(View.VISIBLE);
        }

        //listener for comments icon or number
        commentLinkView.setOnClickListener(commentListener);

        //set comment number

        if (Integer.parseInt(commentCount)>0){
            // commentCount must parse as a decimal integer. "3" shows 3 beside the comment icon,
            // while "0" or a negative count hides it; a null or non-numeric string makes parseInt
            // throw NumberFormatException.
            commentCountView.setText(commentCount);
            commentCountView.setVisibility(View.VISIBLE);
        } else {
            commentCountView.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the app name, ignoring case, to one of six icon views bound in onCreateView. Anything
     * else, including the empty string, falls back to playIcon. app must not be null, since
     * equalsIgnoreCase is called on it.
     */
    private ImageView iconForApp(String app) {
        ImageView icon;

        if (app.equalsIgnoreCase("photomontager"))
            icon = photomontagerIcon;
        else if (app.equalsIgnoreCase("superphoto"))
            icon = superphotoIcon;
        else if (app.equalsIgnoreCase("photofacer"))
            icon = photofacerIcon;
        else if (app.equalsIgnoreCase("dornetec"))
            icon = dornetecIcon;
        else if (app.equalsIgnoreCase("pixanimator"))
            icon = pixanimatorIcon;
        else if (app.equalsIgnoreCase("paintle"))
            icon = paintleIcon;
        else
            icon =  playIcon;

        return icon;
    }

    /**
     * The same six names, ignoring case, pick a store URL from AppConfig; an unrecognised name
     * returns the empty string.
     */
    private String marketUrlForApp(String app) {
        String market_constant = "";

        if (app.equalsIgnoreCase("photomontager"))
            market_constant = AppConfig.photomontagerMarketUrl;
        else if (app.equalsIgnoreCase("superphoto"))
            market_constant = AppConfig.superphotoMarketUrl;
        else if (app.equalsIgnoreCase("photofacer"))
            market_constant = AppConfig.photofacerMarketUrl;
        else if (app.equalsIgnoreCase("dornetec"))
            market_constant = AppConfig.dornetecMarketUrl;
        else if (app.equalsIgnoreCase("pixanimator"))
            market_constant = AppConfig.pixAnimatorMarketUrl;
        else if (app.equalsIgnoreCase("paintle"))
            market_constant = AppConfig.paintleMarketUrl;

        return market_constant;
    }

    /**
     * Builds the made_with text followed by the app name, with only the name underlined. The six
     * known names get a fixed capitalisation, and any other value is shown as received, so "foo"
     * yields the made_with text then "foo".
     */
    private CharSequence buildMadeWithText(String app) {
        String app_name = app;

        if (app.equalsIgnoreCase("photomontager"))
            app_name = "PhotoMontager";
        else if (app.equalsIgnoreCase("superphoto"))
            app_name = "SuperPhoto";
        else if (app.equalsIgnoreCase("photofacer"))
            app_name = "PhotoFacer";
        else if (app.equalsIgnoreCase("dornetec"))
            app_name = "DorneTec";
        else if (app.equalsIgnoreCase("pixanimator"))
            app_name = "PixAnimator";
        else if (app.equalsIgnoreCase("paintle"))
            app_name = "Paintle";

        SpannableString ss1=  new SpannableString(app_name);
        SpannableString ss2=  new SpannableString(getString(AppResources.StringIds.made_with) + " ");
        ss1.setSpan(new UnderlineSpan(), 0, ss1.length(), 0);
        return TextUtils.concat(ss2, ss1);
    }

    /**
     * The play button is shown first and startVideo hides it as playback begins. Tapping the
     * preview box then toggles between pause and play. videoStarted is cleared so that the first
     * startVideo call loads the video URI.
     */
    private void setupVideo() {

        playButton.setVisibility(View.VISIBLE);

        previewBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (videoView.isPlaying())
                    pauseVideo();
                else
                    startVideo();


            }
        });

        videoStarted = false;
        startVideo();

    }

    /**
     * Does nothing while playing. On the first call it shows the progress wheel, points the view
     * at the video URL and attaches the listeners. Later calls only resume, until an error clears
     * videoStarted so the next tap loads the URI again.
     */
    protected void startVideo() {
        if (!videoView.isPlaying()) {
            playButton.setVisibility(View.GONE);
            if (videoStarted) {
                videoView.start();
                return;
            }
            // Set before loading, so a tap during preparation resumes rather than setting the URI
            // a second time.
            videoStarted = true;
            progressWheel.setVisibility(View.VISIBLE);

            videoView.setVisibility(View.VISIBLE);

            String selected_video = videoUrl(creationId);
            videoView.setVideoURI(Uri.parse(selected_video));
            videoView.start();
            // Passing null removes any media controller, leaving the preview box tap as the only
            // playback control.
            videoView.setMediaController(null);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Preparation finishing is the first point the video can show, so the wheel is
                    // hidden here. Looping keeps the clip repeating, and start is called only if
                    // playback has not already begun.
                    progressWheel.setVisibility(View.GONE);
                    mp.setLooping(true);
                    if (!mp.isPlaying())
                        mp.start();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    // videoError is set by the error listener, so after a failure a completion
                    // callback does not restart the clip.
                    if (!mp.isPlaying() && !videoError)
                        mp.start();
                }
            });
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AppUtils.logError("videoview", "not supported video format");
                    // Records the failure for the completion listener and clears videoStarted so a
                    // later startVideo sets the URI afresh. Returning false leaves the error
                    // unhandled, so VideoView applies its own default handling.
                    videoError = true;
                    videoStarted = false;
                    return false;
                }
            });
        }
    }

    protected void pauseVideo() {
        // The play button reappears as the cue that a tap will resume.
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);
    }

    private void loadImage() {
        AppUtils.logDebug("load image", "mImage " + image);
        AppUtils.logDebug("load image", "previewProgress " + progressWheel);
        // The progress wheel is shown until the image is in the view or has failed to load.
        progressWheel.setVisibility(View.VISIBLE);

        creationPath = creationUrl(creationId, extension);
        AppUtils.logInfo("preview", "creation " + creationPath);
        if (creationPath != null){
            // hideWheel is handed to GlideHelper and also run from the size callback once the
            // image has dimensions. Running it twice only sets GONE again.
            final Runnable hideWheel = new Runnable() {
                @Override
                public void run() {
                    progressWheel.setVisibility(View.GONE);
                }
            };
            GlideHelper.downloadAndLoadImage(getActivity(), creationPath, new FileReadyCallback() {
                @Override
                public void onFileReady(File path) {
                }
            }, hideWheel, new SizeChangedCallback() {
                @Override
                public void onSizeChanged(int w, int h) {
                    hideWheel.run();
                }
            }, image);
        }

    }

    private String videoUrl(String id) {
        // For id "42" this gives the CDN server followed by /feature/orig_42.mp4; the still image
        // for the same creation comes from creationUrl.
        return ServerManager.getCdnServer(getActivity()) + "/feature/orig_" + id + ".mp4";
    }

    private String creationUrl(String id, String extension) {

        String creation_url;


        // A video creation uses its lg_ JPEG as the still, and any other extension uses the orig_
        // JPEG. Id "42" with "mp4" gives .../feature/lg_42.jpg; with "png" it gives
        // .../feature/orig_42.jpg.
        if (extension.equals("mp4"))
            creation_url =  ServerManager.getCdnServer(getActivity())+"/feature/lg_"+id+".jpg";
        else
            creation_url =  ServerManager.getCdnServer(getActivity())+"/feature/orig_"+id+".jpg";

        return creation_url;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // watch this fragment for memory leaks
        if (AppConfig.watchLeaks) {
            // Registered after super.onDestroy, once the fragment is finished with, and only when
            // AppConfig.watchLeaks is on. The application's RefWatcher then reports the fragment
            // if it stays reachable.
            RefWatcher refWatcher = MLApplication.getRefWatcher(getActivity());
            refWatcher.watch(this);
        }
    }
}
