package com.obvotra.components.download;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads an effect to memory to be downloaded
 */
public abstract class EffectLoader {

    Context context;

    /**
     * Constructor
     * @param context activity context
     */
    public EffectLoader(Context context) {
        this.context = context;
    }


    /**
     * 24 h in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
     */
    protected static final Long cacheDuration = 86400000L;

    /**
     * Loads an effect
     * @param get_effect_url the url of the effect
     */
    public void loadEffects(String get_effect_url) {

        // Runs on the calling thread, before the background task starts.
        onLoadStart();

        new AsyncTask<String, Void, JSONObject>(){

            @Override
            protected JSONObject doInBackground(String... params) {
                AppUtils.logDebug("effidParser", "url " + params[0]);

                JSONObject effect = null;
                String json = new CachedXmlLoader(context).loadXml(params[0], cacheDuration);
                AppUtils.logDebug("effidParser", "json " + json);

                if (json!= null && !json.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Only the first entry of "data" is used. A missing or empty array throws
                        // JSONException, which is caught, so the result stays null.
                        effect = jsonArray.getJSONObject(0);
                    } catch (JSONException ex) {
                        AppUtils.logException(ex);
                    }
                }
                return effect;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onEffectResult((JSONObject)jsonObject);
            }

            protected void onEffectResult(JSONObject result) {
                super.onPostExecute(result);

                // A null result shows the toast only when offline. Online failures call neither
                // callback.
                if (result == null) {
                    if (!InternetUtils.isInternetAvailable(context)) {
                        Toast.makeText(context, R.string.ready2, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Runs on the UI thread, because it is reached from onPostExecute.
                    onEffectLoaded(result);
                }
            }
        }.execute(get_effect_url);
    }

    /**
     * Callback for when the loading of the effect starts
     */
    public abstract void onLoadStart();

    /**
     * Callback for when the effect has been loaded in memory
     * @param result the json object with the info of the effect
     */
    public abstract void onEffectLoaded(JSONObject result);
}
