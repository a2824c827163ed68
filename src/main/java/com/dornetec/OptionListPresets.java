/*
 * Preset option list that applies a chosen preset through the shared EditorSettings. It also has a
 * static helper that loads a preset by id on a background thread behind a progress dialog.
 */
package com.dornetec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.obvotra.components.effects.MediaItem;
import com.obvotra.components.optionlist.OptionListActivity.OptionListAdapter.ViewHolder;
import com.obvotra.components.optionlist.PresetOptionList;

public class OptionListPresets extends PresetOptionList {

    private EditorSettings presetStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate so presetStore is already set while the base class creates
        // the activity.
        presetStore = EditorSettings.getInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onViewHolderCreated(ViewHolder holder) {

    }

    @Override
    public void onPresetSelected(Preset preset, Intent data) {

        presetStore.applyPresets(this, preset);
    }

    /**
     * Most recently shown loading dialog, shared across calls; each call clears it only if it
     * still holds that call's own dialog.
     */
    static ProgressDialog progressDialog = null;

    public static void loadPresetAsync(final Activity activity, final int id, final Runnable callback) {
        // The one-element array lets the UI runnables share the dialog this call created, separate
        // from the static field that a later call may overwrite.
        final ProgressDialog[] dialog = new ProgressDialog[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted from the worker thread, so it runs on the UI thread in posting order. The
                // dialog is therefore shown before the callback and the dismissal run, though the
                // fetch may start before it appears.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        progressDialog.setMessage(activity.getString(R.string.please_wait));
                        progressDialog.show();
                        dialog[0] = progressDialog;
                    }
                });

                // Fetch and apply run on the worker thread; a newly created default preset is
                // passed as the third argument.
                Preset p = OptionListPresets.fetchPresetById(activity, id, PresetOptionList.createDefaultPreset(activity));
                EditorSettings.getInstance(activity).applyPresets(activity, p);
                // The callback runs on the UI thread before the dialog is dismissed.
                activity.runOnUiThread(callback);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog[0].dismiss();
                        if (progressDialog == dialog[0]) {
                            progressDialog = null;
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onUnlockRequested(MediaItem item) {
        FullVersionDialogs.showFullVersionDialog(this);
    }

    @Override
    public boolean isPurchased() {
        return !EditionFlags.isFreeEdition;
    }
}
