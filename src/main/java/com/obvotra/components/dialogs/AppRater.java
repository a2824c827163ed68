/*
 * Tracks app launches in the default SharedPreferences and decides when to show a rating dialog
 * built on CustomDialog. incrementLaunchCount raises the stored "launch_count". showRatingIfNeeded
 * reads that count together with "dont_show_again" and "date_firstlaunch", then calls
 * createDialog, which builds a star bar and three buttons. The star listener and the first
 * button's action both read the same rating field, so the label shown and the action taken always
 * agree. The "no thanks" button writes "dont_show_again" through the editor passed down from
 * showRatingIfNeeded.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatRatingBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.MenuItems;

/**
 * use this class to prompt the user to rate the app after the user used this several times
 * 使用此类来促使用户评价应用，用户已经用过好几次了
 */
public class AppRater {

    /**
     * Shown in the dialog title and message; showRatingIfNeeded overwrites it before building the
     * dialog, so this default appears only if createDialog is called on its own.
     */
    private String appTitle = "TEST_TITLE";
    /**
     * Appended to AppConfig.marketDetailsPrefix in openMarket; set by showRatingIfNeeded in the
     * same way as appTitle.
     */
    private String appName = "TEST_NAME";
    /**
     * Whole stars chosen by the user, 0 until the bar is touched: 0 hides the first button, 1 to 3
     * leads to feedback, 4 or 5 leads to the market.
     */
    private int rating;

    /**
     * increase the launch count. this should be called in the launched activity
     * 增加启动计数。这应该在启动的活动中调用
     * @param mContext
     */
    public static void incrementLaunchCount(Context mContext) {
        // The application context keeps the preferences lookup independent of the caller's
        // lifetime.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());

        final SharedPreferences.Editor editor = prefs.edit();
        // A missing key counts as 0, so the first call stores 1.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        AppUtils.logInfo("apprate","launch count " + launch_count);
        editor.putLong("launch_count", launch_count);


        // commit writes synchronously, so the new count is on disk before a following
        // showRatingIfNeeded reads it.
        editor.commit();
    }

    /**
     * show a dialog to the user and ask him to rate the app. He may choose if he wants to be
     * showed again later
     * 显示一个对话框给用户，让他对程序进行评分，他可以选择是否在以后需要显示
     * @param mContext
     * @param app_title
     * @param app_name
     */
    public void showRatingIfNeeded(final Activity mContext, String app_title, String app_name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        appTitle = app_title;
        appName = app_name;
        final SharedPreferences.Editor editor = prefs.edit();

        // The count is only read here; it grows only through incrementLaunchCount.
        long launch_count = prefs.getLong("launch_count", 0);
        // An exact match, so 99 and 101 don't trigger; this runs before the "dont_show_again"
        // check, so it is not affected by that flag.
        if (launch_count == 100){
            CustomDialog app_rater = createDialog(mContext, editor);
            app_rater.show();
        }

        // Returning here skips the final commit, so no first-launch date is recorded for a user
        // who opted out.
        if (prefs.getBoolean("dont_show_again", false)) {
            return;
        }

        // 0 means no date has been stored yet; the current time is put in the editor and saved
        // only by the commit at the end.
        Long date_firstLaunch  = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }


        // Wait at least 10 days before opening
        if (launch_count >= 20 && System.currentTimeMillis() >=
                    date_firstLaunch + (1000L * 60L * 60L * 24L * 10L)) {
            // Reached once the count is at least 20 and ten days (864,000,000 ms) have passed
            // since the first launch, e.g. first launch at t means showing from t + 864000000 on
            // every call.
            CustomDialog app_rater = createDialog(mContext, editor);
            app_rater.show();
        }
        editor.commit();
    }

    /**
     * rating is read once here to pick the first button's label; after that, the star listener
     * keeps the label current.
     */
    public CustomDialog createDialog(final Activity mContext, final SharedPreferences.Editor editor){
        String title = mContext.getString(R.string.rate_verb) + " " + appTitle + "!";

        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams content_param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        content.setLayoutParams(content_param);
        content.setGravity(Gravity.CENTER);

        TextView tv = new TextView(mContext);
        tv.setText(mContext.getString(R.string.rate1) + " " + appTitle + " " +
                mContext.getString(R.string.rate2));
        tv.setPadding(4, 0, 4, 10);
        content.addView(tv);

        String r_text;
        // The default rating of 0 also lands in this branch, though the button stays hidden until
        // a star is chosen.
        if (rating <= 3){
            //用户给出了3个星或者更少，发送问题和建议
            r_text = mContext.getString(R.string.send_issues_and_suggestions);
        }else{
            //用户给出了4个星或者更多，鼓励在google play上评分
            r_text = mContext.getString(R.string.send_stars_to_google_play);
        }
        String r2_text = mContext.getString(R.string.remind_later);
        String r3_text = mContext.getString(R.string.no_thanks);

        // No thumbnail and no icon are passed; VERTICAL stacks the three buttons.
        final CustomDialog final_rater = new CustomDialog(mContext, title, content, r_text,
                r2_text, r3_text, LinearLayout.VERTICAL, null, 0);

        // The bar's listener toggles the dialog's first button, so the dialog must exist before
        // the bar is built.
        AppCompatRatingBar stars = createRatingBar(mContext, final_rater);

        content.addView(stars);

        if (final_rater != null){
            final_rater.dismiss();
        }

        // Each setXButtonAction makes its button visible, so this must run after the dialog is
        // constructed.
        setupDialogActions(mContext, final_rater, editor);

        return final_rater;
    }

    private void setupDialogActions(final Activity mContext, final CustomDialog dialog, final SharedPreferences.Editor editor){


        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The choice is made at click time from the current rating, not the one at dialog
                // creation.
                if (rating <= 3) {
                    AppUtils.logDebug("AppRater", "Opening critics and suggestions");
                    MenuItems.sendFeedback(mContext, mContext.getString(R.string.feedback),
                            mContext.getString(R.string.app_name),
                            mContext.getString(R.string.send_feedback));
                    if (dialog != null)
                        dialog.dismiss();
                } else {
                    AppUtils.logDebug("AppRater", "Opening market");
                    openMarket(mContext);
                    if (dialog != null)
                        dialog.dismiss();
                }
            }
        };

        Runnable r2 = new Runnable() {
            @Override
            public void run() {
                if (dialog != null)
                    dialog.dismiss();
            }
        };

        Runnable r3 = new Runnable() {
            @Override
            public void run() {
                // The flag is committed, so later showRatingIfNeeded calls return early, except
                // for the exact-100 launch case.
                disableShowAgain(editor);
                if (dialog != null)
                    dialog.dismiss();
            }
        };

        dialog.setFirstButtonAction(r);
        // setFirstButtonAction has just made the button visible; it is hidden again until a star
        // is picked.
        if (rating == 0)
            dialog.firstButton.setVisibility(View.GONE);
        dialog.setSecondButtonAction(r2);
        dialog.setThirdButtonAction(r3);
    }

    private AppCompatRatingBar createRatingBar(final Activity mContext, final CustomDialog dialog){
        AppCompatRatingBar stars = new AppCompatRatingBar(mContext);
            // Starting at 0 stars matches the rating field's initial value.
            stars.setProgress(0);
            stars.setNumStars(5);
            stars.setMax(5);
            // A step of 1 keeps ratings whole, so the int cast in setRating loses nothing.
            stars.setStepSize(1f);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            stars.setLayoutParams(layoutParams);

            stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating,
                                            boolean fromUser) {
                    AppUtils.logDebug("AppRater", "Rating " + rating);
                    setRating(rating);
                    // Same thresholds as createDialog and the first button's action: 3 stars shows
                    // feedback, 4 shows the market label.
                    if (rating == 0){
                        dialog.firstButton.setVisibility(View.GONE);
                    }else if (rating <= 3){
                        dialog.firstButton.setVisibility(View.VISIBLE);
                        dialog.firstButton.setText(mContext.getString(R.string.send_issues_and_suggestions));
                    }else{
                        dialog.firstButton.setVisibility(View.VISIBLE);
                        dialog.firstButton.setText(mContext.getString(R.string.send_stars_to_google_play));
                    }
                }
            });
        return stars;
    }

    protected void setRating(float r){
        // The cast truncates toward zero, e.g. 4.0 becomes 4.
        this.rating = (int) r;
    }

    protected void openMarket(Activity mContext) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.marketDetailsPrefix + appName));
        // This flag starts the market activity as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    protected void disableShowAgain(SharedPreferences.Editor editor){
        // A null editor leaves the preference unchanged.
        if (editor != null) {
            editor.putBoolean("dont_show_again", true);
            editor.commit();
        }
    }
}
