/*
 * Keeps one process-wide list of masks read from the JSON array under the default
 * SharedPreferences key "saved_masks". The first getInstance call builds the instance, and its
 * constructor parses that array once. An entry is kept only when its mask file exists and its mask
 * and area paths end with the entry's index. The list stays in the package-visible masks field
 * until clear() swaps in an empty one; nothing here writes back to preferences.
 */
package com.obvotra.components.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects mask information from SharedPreferences
 */
public class MaskStore {

    private Context context;
    private static MaskStore instance;

    /**
     * Stays null when nothing was saved and clear() has not run, so readers must handle null as
     * well as an empty list.
     */
    List<Mask> masks = null;

    private MaskStore(Context context) {
        this.context = context;
        loadMasks();
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context and return the
     * same object. Storing the application context keeps the static field from holding an
     * Activity.
     */
    public static MaskStore getInstance(Context context) {
        if (instance == null) {
            instance = new MaskStore(context.getApplicationContext());
        }
        return instance;
    }

    private void resetMasks() {
        masks = new ArrayList<Mask>(100);
    }

    /**
     * Empties only the in-memory list. The saved JSON stays in preferences, and because only the
     * constructor calls loadMasks, it is not reread while this instance lives.
     */
    public void clear() {
        resetMasks();
    }

    /**
     * Returns the same list it stores in masks. A malformed string is logged and gives an empty
     * list, and an element that is not an object is logged and skipped without stopping the loop.
     */
    private List<Mask> parseMasks(String savedMasks) {
        JSONArray json = null;
        try {
            json = new JSONArray(savedMasks);
        } catch (Exception e) {
            AppUtils.logError("Masks", "Error parsing input masks json");
            AppUtils.logException(e);
        }

        // The reset comes after parsing, so a parse failure still leaves masks as a new empty list
        // rather than the earlier contents.
        resetMasks();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonMask = null;
                try {
                    jsonMask = json.getJSONObject(i);
                } catch (JSONException e) {
                    AppUtils.logException(e);
                    AppUtils.logError("Masks", "Error parsing input masks json");
                }
                if (jsonMask != null) {
                    int index = jsonMask.optInt("index");
                    String imagePath = jsonMask.optString("image_path");
                    String maskPath = jsonMask.optString("mask_path");
                    String areaPath = jsonMask.optString("area_path");
                    // Missing bounds default to left 1, top 1, right 0, bottom 0, which is an
                    // inverted rectangle of width and height -1, so RectF.isEmpty() is true for
                    // masks saved without bounds.
                    float minRectLeft = (float)jsonMask.optDouble("minRectLeft",1);
                    float minRectTop = (float)jsonMask.optDouble("minRectTop",1);
                    float minRectRight = (float)jsonMask.optDouble("minRectRight",0);
                    float minRectBottom = (float)jsonMask.optDouble("minRectBottom",0);
                    RectF minRect = new RectF(minRectLeft, minRectTop, minRectRight, minRectBottom);
                    AppUtils.logDebug("Masks", "mask found "
                            +index+" imagepath "+imagePath+" ap "+areaPath+" mp "+maskPath+" r "+minRect.toString());
                    if (!imagePath.equals("")){
                        AppUtils.logDebug("Masks", " "+ new File(maskPath).exists()  + " AND " + maskPath.endsWith(Integer.toString(index)));
                        if (new File(maskPath).exists()  && maskPath.endsWith(Integer.toString(index))) {
                            AppUtils.logDebug("Masks", " " + areaPath.equals("") + " OR  " + new File(areaPath).exists() + " AND " + areaPath.endsWith(Integer.toString(index)));
                            // An empty area path is accepted; a non-empty one must, like the mask
                            // path, exist on disk and end with the index digits, e.g. "_3" for
                            // index 3.
                            if (areaPath.equals("") ||
                                ((new File(areaPath).exists()) && areaPath.endsWith(Integer.toString(index)))) {
                                Mask mask = new Mask(index, imagePath, maskPath, areaPath, minRect);
                                masks.add(mask);
                                AppUtils.logDebug("Masks", "load mask index "+index
                                        + " imagepath " + imagePath);
                                continue;
                            }
                        }
                    }
                    AppUtils.logDebug("Masks", "loadmask index "+index
                            + " imagepath " + imagePath + " failed miserably!");
                }
            }
        }

        return masks;
    }

    private void loadMasks() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String savedMasks = sharedPreferences.getString("saved_masks", "");
        if (!savedMasks.equals("")) {
            masks = parseMasks(savedMasks);
        }
        if (masks != null)
            AppUtils.logDebug("Masks", "loaded!!! "+savedMasks+" size now "+masks.size());
    }

    public class Mask {
        public int index;
        public String imagePath;  // masked image path
        public String maskPath; // mask path
        public String areaPath; // area path
        public RectF minRect;

        public Mask(int index, String imagePath, String maskPath, String areaPath, RectF minRect) {
            // Passes whether the area path is empty or ends with the index, which is the same test
            // parseMasks applies, so masks built there always pass true.
            AppUtils.setDebugFlag(areaPath.equals("") || areaPath.endsWith(""+index));
            this.index = index;
            this.imagePath = imagePath;
            this.maskPath = maskPath;
            this.areaPath = areaPath;
            this.minRect = minRect;
        }
    }
}
