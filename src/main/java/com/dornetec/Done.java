/*
 * Shows the image at getImagePath() and offers follow-up actions on it through the options menu:
 * save, share, set as wallpaper, send to featured, order a print, and hand it on to other editors.
 * It extends BaseImageActivity and fills in that class's hooks for views, the progress animation,
 * ad setup and saved state, while reading the inherited imageReady, saved and tempSaved flags. The
 * effect id arrives as the "effid" extra and is forwarded to the featured, print and
 * related-effects screens. It survives recreation through saveSubclassState and
 * restoreSubclassState. Ad work runs only in the free edition, where isAdLoaded returns false.
 */
package com.dornetec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.obvotra.components.activities.BaseImageActivity;
import com.obvotra.components.dialogs.RelatedDialog;
import com.obvotra.components.featured.SendToFeatured;
import com.obvotra.components.image.FrameAnimator;
import com.obvotra.components.utils.AdsHelper;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuItems;
import com.obvotra.components.utils.SendOrderToPrint;
import com.obvotra.components.views.TouchImageView;

public class Done extends BaseImageActivity {

    private AdView adView;
    /**
     * Created anew by each showProcessing call and stopped by hideProgress; null until
     * showProcessing first runs.
     */
    private FrameAnimator.FrameAnimation progressAnimator;
    /**
     * Effect id from the "effid" extra; stays null when the intent has no extras, in which case
     * the related-effects dialog falls back to id "0".
     */
    private String effectId2;
    /**
     * Built on the first related-effects selection and reused afterwards, so a later change to
     * effectId2 does not reach an existing dialog.
     */
    private RelatedDialog relatedEffectsDialog;
    private EditorSettings sessionStore;
    /**
     * Kept from onCreateOptionsMenu so onImageReady can reveal them; both are null until the menu
     * has been created.
     */
    private MenuItem shareMenuItem;
    private MenuItem saveMenuItem;

    private final String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
    private final String interstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    private final String dorneTecKey = "YOUR_APP_KEY";
    private final String nativeAdUnitId ="YOUR_NATIVE_AD_UNIT_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These three steps come before super.onCreate, so the session store, effect id and app
        // name are already set when the base class's onCreate runs.
        sessionStore = EditorSettings.getInstance(this);

        readEffectId(getIntent());
        setAppName("DorneTec");
        super.onCreate(savedInstanceState);
    }

    private void readEffectId(Intent intent){
        // getExtras returns null when the intent carries no extras; effectId2 then keeps its
        // current value.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            effectId2 = extras.getString("effid");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);

        shareMenuItem = menu.findItem(R.id.menu_share);
        saveMenuItem = menu.findItem(R.id.save);
        // Save and share stay hidden until the image is ready; onImageReady reveals them and
        // forces this method to run again.
        shareMenuItem.setVisible(imageReady);
        saveMenuItem.setVisible(imageReady);

        MenuItem shareItem = menu.findItem(R.id.share_more);
        shareItem.setTitle(R.string.share);

        MenuItem addText = menu.findItem(R.id.add_text);
        addText.setTitle(R.string.add_other_text);

        MenuItem wallpaperItem = menu.findItem(R.id.menu_wallpaper);
        // Hidden when AppUtils.isSameManufacturer() is true, the same check that switches loadAd
        // to the Amazon ad layout.
        wallpaperItem.setVisible(!AppUtils.isSameManufacturer());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case handled here returns true, including those that do nothing because the image
        // is not ready; only unknown ids fall to the base class, whose answer is returned.
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.save:
                saveImage();
                break;
            case R.id.share_more:
                // shareImage receives an authority string built from the runtime package name plus
                // ".shareprovider".
                shareImage(getPackageName()+".shareprovider");
                break;
            case R.id.menu_wallpaper:
                // Does nothing until the image is ready; MenuItems.setWallpaper reports success as
                // a boolean, which picks the toast.
                if (imageReady) {
                    boolean ok = MenuItems.setWallpaper(this, getImagePath());
                    if (ok) {
                        Toast.makeText(this, getString(R.string.wallpaper_set),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.wallpaper_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.share_to_featured:
                if (imageReady) {
                    Intent featured_intent = new Intent(this, SendToFeatured.class);

                    AppUtils.logInfo("Done", "url " + getImagePath());

                    // The featured and print screens get the same three extras: the effect id
                    // (possibly null), an upload flag of true, and the image path under
                    // "selected_work".
                    featured_intent.putExtra("effid", effectId2);
                    featured_intent.putExtra("upload", true);
                    featured_intent.putExtra("selected_work", getImagePath());

                    startActivity(featured_intent);
                }
                break;
            case R.id.related_effects:
                // Uses effect id "0" when none was supplied.
                if (relatedEffectsDialog == null) {
                    if (effectId2 != null) {
                        relatedEffectsDialog = new RelatedDialog(this, effectId2, "dornetec");
                    } else {
                        relatedEffectsDialog = new RelatedDialog(this, "0", "dornetec");
                    }
                }
                relatedEffectsDialog.show();
                break;
            case R.id.order:
                if (imageReady) {
                    Intent order_intent = new Intent(this, SendOrderToPrint.class);

                    order_intent.putExtra("effid", effectId2);
                    order_intent.putExtra("upload", true);
                    order_intent.putExtra("selected_work", getImagePath());

                    startActivity(order_intent);
                }
                break;
            case R.id.add_effect:
                if (imageReady) {
                    // The image must have been saved, at least temporarily, before it is passed
                    // on; otherwise the path is logged and toasted, and break leaves the switch
                    // still returning true.
                    if ((tempSaved != true) && (saved != true)) {
                        AppUtils.logError("save", "ERROR EFFECT in saving " + getImagePath());
                        Toast.makeText(this, "ERROR EFFECT in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Uri sp_uri = Uri.parse("file://" + getImagePath());
                    MenuItems.openSuperPhoto(this, sp_uri);
                }
                break;
            case R.id.add_text:
                if (imageReady) {
                    // Same saved-or-temp-saved guard as the add_effect case.
                    if ((tempSaved != true) && (saved != true)) {
                        AppUtils.logError("save", "ERROR in saving " + getImagePath());
                        Toast.makeText(this, "ERROR in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    Intent myIntent = new Intent(this, Adjust.class);
                    myIntent.putExtra("type", "photo");
                    myIntent.putExtra("chosenPhoto", getImagePath());
                    // Clears the shared static markup text so Adjust does not start with text left
                    // in that field.
                    EditorSettings.markupText = "";
                    startActivity(myIntent);
                }
                break;
            case R.id.merge_collage:
                if (imageReady) {
                    // Same saved-or-temp-saved guard as the add_effect case.
                    if ((tempSaved != true) && (saved != true)) {
                        AppUtils.logError("save", "ERROR COLLAGE in saving " + getImagePath());
                        Toast.makeText(this, "ERROR COLLAGE in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Uri ptl_uri = Uri.parse("file://" + getImagePath());
                    MenuItems.openPaintle(this, ptl_uri);
                }
                break;
            case R.id.merge_video:
                if (imageReady) {
                    // Same saved-or-temp-saved guard as the add_effect case.
                    if ((tempSaved != true) && (saved != true)) {
                        AppUtils.logError("save", "ERROR VIDEO in saving " + getImagePath());
                        Toast.makeText(this, "ERROR VIDEO in saving " + getImagePath(), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Uri pix_uri = Uri.parse("file://" + getImagePath());
                    MenuItems.openPixAnimator(this, pix_uri);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void showProcessing() {
        // Shows the frame view and the progress bar, then runs a fresh animation on that view;
        // hideProgress stops it and hides both.
        ImageView animImg = (ImageView) findViewById(R.id.animation);
        animImg.setVisibility(View.VISIBLE);
        getProgressBar().setVisibility(View.VISIBLE);

        FrameAnimator ac = FrameAnimator.getInstance();
        // The 45 frames play in array order, from sb_progress_00001 through sb_progress_00045.
        int[] resources = new int[] {
                R.drawable.sb_progress_00001,
                R.drawable.sb_progress_00002,
                R.drawable.sb_progress_00003,
                R.drawable.sb_progress_00004,
                R.drawable.sb_progress_00005,
                R.drawable.sb_progress_00006,
                R.drawable.sb_progress_00007,
                R.drawable.sb_progress_00008,
                R.drawable.sb_progress_00009,
                R.drawable.sb_progress_00010,
                R.drawable.sb_progress_00011,
                R.drawable.sb_progress_00012,
                R.drawable.sb_progress_00013,
                R.drawable.sb_progress_00014,
                R.drawable.sb_progress_00015,
                R.drawable.sb_progress_00016,
                R.drawable.sb_progress_00017,
                R.drawable.sb_progress_00018,
                R.drawable.sb_progress_00019,
                R.drawable.sb_progress_00020,
                R.drawable.sb_progress_00021,
                R.drawable.sb_progress_00022,
                R.drawable.sb_progress_00023,
                R.drawable.sb_progress_00024,
                R.drawable.sb_progress_00025,
                R.drawable.sb_progress_00026,
                R.drawable.sb_progress_00027,
                R.drawable.sb_progress_00028,
                R.drawable.sb_progress_00029,
                R.drawable.sb_progress_00030,
                R.drawable.sb_progress_00031,
                R.drawable.sb_progress_00032,
                R.drawable.sb_progress_00033,
                R.drawable.sb_progress_00034,
                R.drawable.sb_progress_00035,
                R.drawable.sb_progress_00036,
                R.drawable.sb_progress_00037,
                R.drawable.sb_progress_00038,
                R.drawable.sb_progress_00039,
                R.drawable.sb_progress_00040,
                R.drawable.sb_progress_00041,
                R.drawable.sb_progress_00042,
                R.drawable.sb_progress_00043,
                R.drawable.sb_progress_00044,
                R.drawable.sb_progress_00045,
        };
        progressAnimator = ac.createAnimation(animImg, resources);
        progressAnimator.start();
    }

    @Override
    protected void hideProgress() {
        // Expects showProcessing to have run first, since progressAnimator is only assigned there.
        progressAnimator.stop();
        findViewById(R.id.animation).setVisibility(View.GONE);
        getProgressBar().setVisibility(View.GONE);
    }

    @Override
    public boolean isAdLoaded() {
        // True in the paid edition, so showAd, loadAd, destroyAd, pauseTasks and resumeTasks do
        // their work only when EditionFlags.isFreeEdition is set.
        return ! EditionFlags.isFreeEdition;
    }

    @Override
    public void showAd() {
        // Stores the ad ids in inherited fields; loadAd reads bannerAdId and amazonBannerAdId from
        // here.
        if  (!isAdLoaded() ) {
            // In the paid edition this block is skipped and the inherited ad fields keep whatever
            // values they already had.
            bannerAdId = bannerAdUnitId;
            amazonBannerAdId = interstitialAdUnitId;
            interstitialAdId = nativeAdUnitId;
            amazonAppKey = dorneTecKey;
        }
    }

    @Override
    protected void retryProcessing() {}

    @Override
    public void loadAd() {
        if (!isAdLoaded()) {
            // Uses a Google AdView normally and the Amazon layout when isSameManufacturer() is
            // true. Only the first branch stores a reference in adView, which destroyAd,
            // pauseTasks and resumeTasks pass on.
            if (!AppUtils.isSameManufacturer())
                adView = AdsHelper.createAdViewById(this, R.id.fr, R.id.ad_done, bannerAdId);
            else
                AdsHelper.createAmazonAdLayoutById(this, R.id.fr, R.id.ad_done, amazonBannerAdId);
        }
    }

    @Override
    public void destroyAd() {
        if (!isAdLoaded()) {
            AdsHelper.destroyAdViewById(this, R.id.ad_done, adView);
        }
    }

    @Override
    protected void onImageReady() {
        // The items are null if the menu has not been created yet. supportInvalidateOptionsMenu
        // rebuilds the menu either way, and onCreateOptionsMenu then sets visibility from
        // imageReady.
        if (saveMenuItem != null && shareMenuItem != null) {
            saveMenuItem.setVisible(true);
            shareMenuItem.setVisible(true);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public TextView getRetryButton() {
        return (TextView) findViewById(R.id.retry);
    }

    @Override
    public TextView getCancelButton() {
        return (TextView) findViewById(R.id.cancel);
    }

    @Override
    public ProgressBar getProgressBar() {
        return (ProgressBar) findViewById(R.id.progressbar);
    }

    @Override
    public TouchImageView getImageView() {
        return (TouchImageView) findViewById(R.id.finished_image);
    }

    @Override
    public String getRenderId() {
        return null;
    }

    @Override
    protected void onPause() {
        // Dismissed on pause, but the instance is kept and shown again on the next related-effects
        // selection.
        if ( relatedEffectsDialog != null ) {
            relatedEffectsDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void pauseTasks() {
        if (!isAdLoaded()) {
            AdsHelper.pauseAdView(adView);
        }
    }

    @Override
    public void resumeTasks() {
        if (!isAdLoaded()) {
            AdsHelper.resumeAdView(adView);
        }
    }

    @Override
    protected void saveSubclassState(Bundle outState) {
        // The effect id is stored under the key "chosenBackground"; restoreSubclassState reads the
        // same key, so the two must change together.
        outState.putString("chosenBackground", effectId2);
    }

    @Override
    protected void restoreSubclassState(Bundle savedInstanceState) {
        effectId2 = savedInstanceState.getString("chosenBackground");
    }
}
