package com.dornetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;

import com.obvotra.components.effects.AudioEffectItem;
import com.obvotra.components.optionlist.PresetOptionList;
import com.obvotra.components.utils.AppUtils;

/**
 * Editor state shared across screens through a single static instance. BannerListFragment.onCreate
 * resets it.
 */
public class EditorSettings {


    public PresetOptionList.Preset presets;



    boolean isFilled;

    String colorName;
    String colorValue;

    String fillMode;
    String textColorHex;

    String backgroundName;
    Uri textureUri;
    String textureName;
    String textureScale;
    String textureOffset;
    boolean hasTextureOverlay;

    String styleName;

    int letterSpacing;

    String alignment;
    String fontName;
    int fontSize;


    int strokeColor;
    double strokeWidth;
    int outlineColor;

    int shadowColor;
    int shadowAlpha;
    double shadowRadius;

    int glowSize;
    int glowColor;


    String presetName;

    String bannerText;
    String bannerTextBackup;
    static Spanned spannedText;
    static String lastLocale;

    String animationName;

    int animationDuration;
    int animationRepeat;
    String direction;
    String format;
    boolean isHd;

    private static EditorSettings instance;

    /**
     * The first caller's context builds the defaults. Contexts passed on later calls are not used
     * here.
     */
    public static EditorSettings getInstance(Context c) {
        if (instance == null)
            instance = new EditorSettings(c);
        return instance;
    }

    public void reset(Context c) {
        lastLocale = "";
        this.presets = OptionListPresets.createDefaultPreset(c);
        // The preset is applied first. The assignments after it set the fields that applyPresets
        // doesn't touch.
        applyPresets(c, this.presets);
        this.isFilled = false;

        isHd = false;
        styleName = "normal";
        shadowRadius = 0;
        strokeWidth = 0;
        letterSpacing = 0;

        bannerText = "";

        backgroundName = "None";

        textureUri = null;

        fontName = "None";

        textColorHex = "";
        bannerTextBackup = "";
        fontSize = 5;
        shadowColor = AppUtils.parseColor("000000");

        animationName = "BlendInOut";
        animationDuration = 9;
        animationRepeat = 1;
        alignment = "";
        direction = "Up";
        format = "MP4";
    }

    private EditorSettings(Context c) {
        reset(c);
    }

    public void loadHdPreference(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        // When "alwaysHD" has never been stored, HD is off.
        if (prefs.getBoolean("alwaysHD", false))
            this.isHd = true;
        else
            this.isHd = false;

        bannerTextBackup = "";

    }

    public void applyPresets(Context c, PresetOptionList.Preset p) {
        // A null preset falls back to the default one, which is also stored in presets.
        if (p == null) {
            p = OptionListPresets.createDefaultPreset(c);
        }
        this.presets = p;
        this.colorName = p.id;
        this.colorValue = p.font_id;
        AppUtils.logInfo("LOG","color "+p.color);
        // A "solid" fill is stored as "fill". Any other fill type is kept as is.
        if (p.color.equals("solid"))
            this.fillMode = "fill";
        else
            this.fillMode = p.color;
        this.strokeColor = AppUtils.parseColor(p.color1);

        this.outlineColor = AppUtils.parseColor(p.color2);
        AppUtils.logInfo("LOG","texture "+p.texture_id);
        this.textureName = p.texture_id;
        this.shadowAlpha = AppUtils.parseColor(p.stroke_color);
        // Any stroke value other than "false" requires stroke_width to parse as an integer.
        // Otherwise NumberFormatException is thrown.
        if (p.stroke.equals("false"))
            this.glowSize = 0;
        else
            this.glowSize = Integer.parseInt(p.stroke_width);

        this.textureScale = p.shadow;
        this.textureOffset = p.shadow_size;
        this.glowColor = AppUtils.parseColor(p.shadow_color);


        this.presetName = p.alignment;
            this.hasTextureOverlay = p.glossy.equals("true");
    }

    public void applyBannerText(AudioEffectItem lao){
        // The backup is always set. bannerText and backgroundName change only for a non-empty
        // audioId, so an empty one leaves the previous text in place.
        bannerTextBackup = lao.audioId;
        if (!lao.audioId.equals("")) {
            bannerText = lao.audioId;
            backgroundName = "Default";

        }
    }
}
