/*
 * Holds the editor settings as one process-wide instance shared by the banner grid and the
 * editors. getInstance creates it on first use and runs reset, which restores defaults and copies
 * the default preset into the fields through applyPresets. Before an editor starts,
 * loadHdPreference is called and then applyEffectAudio, because the first clears defaultAudioId
 * and the second sets it from the chosen banner. spannedText and markupText are static, so they
 * belong to the class rather than to the instance.
 */
package com.dornetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.obvotra.components.effects.AudioEffectItem;
import com.obvotra.components.optionlist.PresetOptionList;
import com.obvotra.components.utils.AppUtils;

public class EditorSettings {


    public PresetOptionList.Preset presets;



    boolean customMode;

    String presetId;
    String fontId;

    String fillMode;
    String localAudioPath;

    String audioName;
    Uri textureUri;
    String textureName;
    String shadowType;
    String shadowSize;
    boolean glossy;

    String videoSpeed;

    int serverAudio;

    String videoId;
    String fontName;
    int videoDuration;


    int fillColor;
    double audioStart;
    int fillColor2;

    int backgroundColor;
    int strokeColor;
    double shadowRadius;

    int strokeWidth;
    int shadowColor;


    String alignment;

    String audioId;
    String defaultAudioId;
    static Spanned spannedText;
    static String markupText;

    String animationName;

    int animationId;
    int animationKind;
    String direction;
    String format;
    boolean isHd;

    private static EditorSettings instance;

    /**
     * Created on the first call using that call's context; later calls return the same object and
     * ignore their context.
     */
    public static EditorSettings getInstance(Context c) {
        if (instance == null)
            instance = new EditorSettings(c);
        return instance;
    }

    public void reset(Context c) {
        // Only markupText is cleared here; spannedText is left as it was.
        markupText = "";
        this.presets = OptionListPresets.createDefaultPreset(c);
        applyPresets(c, this.presets);
        this.customMode = false;

        isHd = false;
        videoSpeed = "normal";
        shadowRadius = 0;
        audioStart = 0;
        serverAudio = 0;

        audioId = "";

        audioName = "None";

        textureUri = null;

        fontName = "None";

        localAudioPath = "";
        defaultAudioId = "";
        videoDuration = 5;
        backgroundColor = AppUtils.parseColor("000000");

        animationName = "BlendInOut";
        animationId = 9;
        animationKind = 1;
        videoId = "";
        direction = "Up";
        format = "MP4";
    }

    private EditorSettings(Context c) {
        reset(c);
    }

    public void loadHdPreference(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        // isHd follows the alwaysHD preference and is false when that preference was never set.
        if (prefs.getBoolean("alwaysHD", false))
            this.isHd = true;
        else
            this.isHd = false;

        defaultAudioId = "";

    }

    public void applyPresets(Context c, PresetOptionList.Preset p) {
        // A null preset is replaced by the default one, so the fields are always filled from some
        // preset.
        if (p == null) {
            p = OptionListPresets.createDefaultPreset(c);
        }
        this.presets = p;
        this.presetId = p.id;
        this.fontId = p.font_id;
        AppUtils.logInfo("LOG","color "+p.color);
        // The color mode solid is stored as fill; any other mode is kept unchanged.
        if (p.color.equals("solid"))
            this.fillMode = "fill";
        else
            this.fillMode = p.color;
        this.fillColor = AppUtils.parseColor(p.color1);

        this.fillColor2 = AppUtils.parseColor(p.color2);
        AppUtils.logInfo("LOG","texture "+p.texture_id);
        this.textureName = p.texture_id;
        this.strokeColor = AppUtils.parseColor(p.stroke_color);
        // Any stroke value other than "false" requires stroke_width to parse as an integer.
        // Otherwise NumberFormatException is thrown.
        if (p.stroke.equals("false"))
            this.strokeWidth = 0;
        else
            this.strokeWidth = Integer.parseInt(p.stroke_width);

        this.shadowType = p.shadow;
        this.shadowSize = p.shadow_size;
        this.shadowColor = AppUtils.parseColor(p.shadow_color);


        this.alignment = p.alignment;
            // glossy is true only for the exact string true.
            this.glossy = p.glossy.equals("true");
    }

    public void applyEffectAudio(AudioEffectItem lao){
        // defaultAudioId is always set. audioId and audioName change only for a non-empty
        // audioId, so an empty one leaves the previous audio in place.
        defaultAudioId = lao.audioId;
        if (!lao.audioId.equals("")) {
            audioId = lao.audioId;
            audioName = "Default";

        }
    }
}
