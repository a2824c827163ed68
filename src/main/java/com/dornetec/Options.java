/*
 * Runs the text-style options screen: every control shows one field of a shared EditorSettings
 * object, and each change writes straight back into that field. onCreate wires the controls and
 * shows either the preset section or the customize rows, depending on customMode. The font,
 * texture and preset choices open list activities with request codes 3, 4 and 6, and
 * onActivityResult stores the returned "selected_id" and refreshes the previews. refreshAll
 * re-runs the setup methods so every control re-reads settings after presets replace many fields
 * at once. Leaving by back, home or the go item returns RESULT_OK with an empty Intent.
 */
package com.dornetec;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.dialogs.ColorPickerDialog;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppUtils;

import java.util.Locale;

/**
 * Holds no style values of its own. The views only mirror the fields of settings, and the screen's
 * listeners write user changes back into it.
 */
public class Options extends BaseActivity {

    /**
     * Taken from EditorSettings.getInstance in onCreate. The Intent built by finishWithResult has
     * no extras, so the values chosen here are held only in this object.
     */
    private EditorSettings settings;
    /**
     * The width that AppUtils.getDisplayWidth reports. It picks the spinner item layout (480 or
     * less uses R.layout.spinner) and sets the side padding on wide layouts. refreshAll updates
     * it.
     */
    private int screenWidth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before any findViewById call, because every setup method below looks up views
        // from this layout.
        setContentView(R.layout.options);

        // Fetched before the setup calls, because each of them reads its starting value from
        // settings.
        settings = EditorSettings.getInstance(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppUtils.setActionBarTitle(this, getString(R.string.options), 0);

        findViewById(R.id.separator_options).setVisibility(View.GONE);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        // Set before the setup methods, because each spinner setup compares screenWidth with 480
        // to choose its adapter layout.
        screenWidth = AppUtils.getDisplayWidth(display);

        // Each setup call attaches listeners and loads the current value of settings into its
        // control. Nothing is written back to settings until the user acts, apart from listeners
        // the framework fires for an initial spinner selection.
        setupPresetPicker();
        setupFontPicker();
        setupCustomizeButton();
        setupShowPresetButton();

        setupFontPicker();
        setupFillSection();
        setupShadowSection();
        setupStrokeSection();
        setupAlignmentSpinner();
        setupGlossyCheckbox();

        // The thumbnails load from the current fontId and textureName. An empty id shows the
        // no_thumb drawable.
        updateFontPreview();
        updateTexturePreview();

        updateColorThumbs();

        // customMode chooses between two modes. When it is false, the preset section is shown and
        // the customize rows are hidden. When it is true, the reverse applies.
        if (!settings.customMode) {
            setCustomizeVisible(false);
            setPresetVisible(true);

            updatePresetPreview();
        } else {
            setCustomizeVisible(true);
            setPresetVisible(false);
        }

        // Tablets, phablets and landscape get padding of 10% of the width on each side. For
        // example, a width of 1200 gives Math.round(120.0f), which is 120 left and right.
        if (AppUtils.isTablet(this) || AppUtils.isPhablet(this) ||
                AppUtils.isLandscape(this)) {
            int padding = Math.round(screenWidth*0.1f);
            findViewById(R.id.options_layout).setPadding(padding, 0, padding, 0);
        }

        // Runs last, so it can shrink labels that the setup calls above have already filled in.
        applySmallScreenLayout();
    }

    /**
     * refreshAll also calls this. Setting the underline flag again leaves the text unchanged, and
     * setOnClickListener replaces the earlier listener, so repeated calls do not stack handlers.
     */
    private void setupShowPresetButton() {
        TextView tv = (TextView) findViewById(R.id.text_showpreset);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        findViewById(R.id.option_showpreset).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCustomizeVisible(false);
                        setPresetVisible(true);

                        // Going back to preset mode re-applies the presets already held in
                        // settings. It clears customMode and then refreshes every control, because
                        // applying presets can change any field.
                        settings.applyPresets(Options.this, settings.presets);
                        updatePresetPreview();

                        settings.customMode = false;
                        refreshAll();
                    }
                }
        );
    }

    /**
     * Switching to custom mode keeps every current value. Only the visible rows and the customMode
     * flag change, so the user starts editing from whatever the active preset set.
     */
    private void setupCustomizeButton() {
        TextView tv = (TextView) findViewById(R.id.text_customize);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        findViewById(R.id.option_customize).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCustomizeVisible(true);
                        setPresetVisible(false);

                        settings.customMode = true;
                    }
                }
        );
    }

    /**
     * Shows or hides the six customize rows together. Every caller in this class pairs it with
     * setPresetVisible given the opposite value, so only one section is on screen at a time.
     */
    private void setCustomizeVisible(boolean content_is_visible) {
        findViewById(R.id.option_font_all).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.option_filltype_all).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.option_shadow_all).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.option_stroke_all).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.option_alignment).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);

        findViewById(R.id.option_glossy).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Controls only the single preset row group, option_preset_all.
     */
    protected void setPresetVisible(boolean content_is_visible) {
        findViewById(R.id.option_preset_all).setVisibility(
                content_is_visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The else branch resets padding to zero, because an earlier wide configuration may have left
     * padding set. refreshAll then recomputes screenWidth and rebuilds every control for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (AppUtils.isTablet(this) || AppUtils.isPhablet(this) ||
                AppUtils.isLandscape(this)) {
            int padding = Math.round(screenWidth*0.1f);
            findViewById(R.id.options_layout).setPadding(padding, 0, padding, 0);
        } else {
            findViewById(R.id.options_layout).setPadding(0, 0, 0, 0);
        }

        refreshAll();
    }

    /**
     * Reads the width into a local variable instead of the field. At 480 or less, thirteen labels
     * get 18sp text and one shared LayoutParams that places them left and vertically centred with
     * a 10dp left margin. Above 480 nothing is touched, so the sizes from the layout stay.
     */
    private void applySmallScreenLayout() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = AppUtils.getDisplayWidth(display);

        if (screenWidth <= 480) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(AppUtils.dpToPx(this, 10), 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

            ((TextView) findViewById(R.id.text_font)).setTextSize(18);
            ((TextView) findViewById(R.id.text_alignment)).setTextSize(18);
            ((TextView) findViewById(R.id.text_filltype)).setTextSize(18);
            ((TextView) findViewById(R.id.text_color)).setTextSize(18);
            ((TextView) findViewById(R.id.text_preset)).setTextSize(18);
            ((TextView) findViewById(R.id.text_texture)).setTextSize(18);
            ((TextView) findViewById(R.id.text_shadow)).setTextSize(18);
            ((TextView) findViewById(R.id.text_shadowcolor)).setTextSize(18);
            ((TextView) findViewById(R.id.text_shadowsize)).setTextSize(18);
            ((TextView) findViewById(R.id.text_stroke)).setTextSize(18);
            ((TextView) findViewById(R.id.text_strokecolor)).setTextSize(18);
            ((TextView) findViewById(R.id.text_strokesize)).setTextSize(18);
            ((TextView) findViewById(R.id.text_glossy)).setTextSize(18);

            ((TextView) findViewById(R.id.text_font)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_alignment)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_filltype)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_color)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_preset)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_texture)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_shadow)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_shadowcolor)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_shadowsize)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_stroke)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_strokecolor)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_strokesize)).setLayoutParams(lp);
            ((TextView) findViewById(R.id.text_glossy)).setLayoutParams(lp);
        }
    }

    /**
     * Repaints all four colour thumbs from settings, including thumbs in rows that are hidden at
     * the moment. refreshAll uses this after presets overwrite the colours.
     */
    private void updateColorThumbs() {
        setThumbColor((ImageView) findViewById(R.id.thumb_color), settings.fillColor);
        setThumbColor((ImageView) findViewById(R.id.thumb_color2), settings.fillColor2);
        
        setThumbColor((ImageView) findViewById(R.id.thumb_shadowcolor), settings.shadowColor);
        // Each thumb shows the field its own picker writes: thumb_color shows fillColor,
        // thumb_color2 shows fillColor2, thumb_shadowcolor shows shadowColor and thumb_strokecolor
        // shows strokeColor. Keep these pairs in step with the four setup...Picker methods.
        setThumbColor((ImageView) findViewById(R.id.thumb_strokecolor), settings.strokeColor);
    }

    /**
     * alignOptions holds the keys stored in settings, and alignOptionsStrings holds the localized
     * labels at the same index. The spinner shows a label, and the key at that index is what gets
     * saved.
     */
    private void setupAlignmentSpinner() {
        Spinner alignSpinner = (Spinner) findViewById(R.id.spinner_alignment);
        final String[] alignOptions = { "left", "center", "right" };
        final String[] alignOptionsStrings =
                {getString(R.string.left), getString(R.string.center), getString(R.string.right)};

        // Only the closed spinner view differs by width. The dropdown rows use
        // simple_spinner_dropdown_item in both branches.
        if (screenWidth <= 480) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner,
                    alignOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            alignSpinner.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, alignOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            alignSpinner.setAdapter(adapter);
        }

        // The match is exact and case-sensitive. Any value other than "center" or "right",
        // including "left", keeps the default selection at index 0.
        if (settings.alignment.equals(alignOptions[1])) {
            alignSpinner.setSelection(1);
        } else if (settings.alignment.equals(alignOptions[2])) {
            alignSpinner.setSelection(2);
        }

        alignSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View layout, int selected,
                            long duration) {
                // Stores the key, not the label, so the saved alignment does not depend on the
                // display language. For example, index 2 stores "right".
                settings.alignment = alignOptions[selected];
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Wires the fill-type spinner first, because its updateFillVisibility call decides which of
     * the colour and texture rows the pickers set up next will be seen in.
     */
    private void setupFillSection() {
        setupFillSpinner();

        setupColorPicker();
        setupColor2Picker();

        setupTextureButton();
    }

    /**
     * The same pattern as the alignment spinner: keys in fillOptions, localized labels in
     * fillOptionsStrings. Any fillMode other than "gradient" or "texture" starts at index 0,
     * "fill".
     */
    private void setupFillSpinner() {
        Spinner fillSpinner = (Spinner) findViewById(R.id.spinner_filltype);
        final String[] fillOptions = { "fill", "gradient", "texture"};
        final String[] fillOptionsStrings = {getString(R.string.fill),
                getString(R.string.gradient), getString(R.string.texture)};

        if (screenWidth <= 480) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner,
                    fillOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fillSpinner.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, fillOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fillSpinner.setAdapter(adapter);
        }

        if (settings.fillMode.equals("gradient")) {
            // Passing false as the second argument turns off the selection animation.
            fillSpinner.setSelection(1, false);
        } else if (settings.fillMode.equals("texture")) {
            fillSpinner.setSelection(2, false);
        }

        // Runs before the listener is attached, so the rows already match settings.fillMode even
        // if onItemSelected never fires for the initial selection.
        updateFillVisibility();

        fillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View layout, int selected,
                            long duration) {
                // Choosing "texture" while textureName is empty makes updateFillVisibility open
                // the texture picker at once.
                settings.fillMode = fillOptions[selected];
                updateFillVisibility();
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Values other than the three keys leave the visibility as it was. In texture mode with no
     * texture chosen, this opens the picker. Since setupFillSpinner calls this, onCreate and
     * refreshAll can open it too.
     */
    private void updateFillVisibility() {
        if (settings.fillMode.equals("fill")) {
            findViewById(R.id.option_color).setVisibility(View.VISIBLE);
            showFillLayout();
            findViewById(R.id.option_texture).setVisibility(View.GONE);
        } else if (settings.fillMode.equals("gradient")) {
            findViewById(R.id.option_color).setVisibility(View.VISIBLE);
            showGradientLayout();
            findViewById(R.id.option_texture).setVisibility(View.GONE);

            // The second colour thumb appears only in gradient mode, so it is repainted here from
            // fillColor2.
            setThumbColor((ImageView) findViewById(R.id.thumb_color2), settings.fillColor2);
        } else if (settings.fillMode.equals("texture")) {
            findViewById(R.id.option_color).setVisibility(View.GONE);
            findViewById(R.id.option_texture).setVisibility(View.VISIBLE);

            // If the picker returns anything other than RESULT_OK, onActivityResult ignores it and
            // textureName stays empty while fillMode stays "texture".
            if (settings.textureName.equals("")) {
                openTexturePicker();
            }
        }
    }

    /**
     * Shrinks the first colour thumb to 40x40dp, aligned right with a 60dp right margin, and makes
     * the second thumb visible.
     */
    private void showGradientLayout() {
        findViewById(R.id.thumb_color2).setVisibility(View.VISIBLE);

        ImageView thumbcolor1 = (ImageView) findViewById(R.id.thumb_color);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppUtils.dpToPx(this, 40), AppUtils.dpToPx(this, 40));
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = AppUtils.dpToPx(this, 60);

        thumbcolor1.setLayoutParams(lp);
    }

    /**
     * Restores the first thumb to 100x40dp, aligned right with no margin. The second thumb is made
     * INVISIBLE rather than GONE.
     */
    private void showFillLayout() {
        findViewById(R.id.thumb_color2).setVisibility(View.INVISIBLE);

        ImageView thumbcolor1 = (ImageView) findViewById(R.id.thumb_color);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppUtils.dpToPx(this, 100), AppUtils.dpToPx(this, 40));
        lp.gravity = Gravity.RIGHT;
        lp.rightMargin = 0;

        thumbcolor1.setLayoutParams(lp);
    }

    /**
     * Passes the current textureName as "selected_id" so the list can mark it. Request code 4 is
     * the one onActivityResult handles as a texture result.
     */
    private void openTexturePicker() {
        Intent i = new Intent(Options.this, OptionListTextures.class);
        i.putExtra("selected_id", settings.textureName);
        startActivityForResult(i, 4);
    }

    /**
     * The listener sits on the thumb itself. The dialog opens with the current fillColor2, and on
     * a pick it stores the new colour and repaints only that thumb.
     */
    private void setupColor2Picker() {
        findViewById(R.id.thumb_color2).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(),
                                new ColorPickerDialog.ColorListener() {
                                    public void onColorSelected(int newcolor) {
                                        settings.fillColor2 = newcolor;
                                        setThumbColor((ImageView) findViewById(R.id.thumb_color2),
                                                settings.fillColor2);
                                    }
                                },
                                settings.fillColor2);
                        dialog.show();
                    }
                });
    }

    /**
     * Tapping the whole texture row reopens the picker, even after a texture has been chosen.
     */
    private void setupTextureButton() {
        findViewById(R.id.option_texture).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        openTexturePicker();
                    }
                }
        );
    }

    /**
     * Both spinners are set up before the colour picker. setupShadowSpinner also sets which shadow
     * rows are visible.
     */
    private void setupShadowSection() {
        setupShadowSpinner();
        setupShadowSizeSpinner();

        setupShadowColorPicker();
    }

    /**
     * Reads with equalsIgnoreCase, so "Solid" or "SOLID" still select index 1. Any other value,
     * including "blur", leaves index 0.
     */
    private void setupShadowSpinner() {
        Spinner shadowSpinner = (Spinner) findViewById(R.id.spinner_shadow);
        final String[] shadowOptions = { "blur", "solid", "none" };
        final String[] shadowOptionsStrings =
                { getString(R.string.blur), getString(R.string.solid), getString(R.string.none) };

        if (screenWidth <= 480) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner,
                    shadowOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shadowSpinner.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, shadowOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shadowSpinner.setAdapter(adapter);
        }

        if (settings.shadowType.equalsIgnoreCase("solid")) {
            shadowSpinner.setSelection(1);
        } else if (settings.shadowType.equalsIgnoreCase("none")) {
            shadowSpinner.setSelection(2);
        }

        updateShadowVisibility();

        shadowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View layout, int selected, long duration) {
                // Lower-casing with Locale.US keeps the stored key in the lower-case form that
                // updateShadowVisibility compares against exactly, whatever the device locale.
                settings.shadowType = shadowOptions[selected].toLowerCase(Locale.US);
                updateShadowVisibility();
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * The comparisons are exact, so only the lower-case keys "blur", "solid" and "none" change
     * visibility. Any other shadowType leaves the four rows as they were.
     */
    protected void updateShadowVisibility() {
        if (settings.shadowType.equals("blur") || settings.shadowType.equals("solid")) {
            findViewById(R.id.separator_shadow).setVisibility(View.VISIBLE);
            findViewById(R.id.option_shadowcolor).setVisibility(View.VISIBLE);
            findViewById(R.id.option_shadowsize).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_shadowsize).setVisibility(View.VISIBLE);
        } else if (settings.shadowType.equals("none")) {
            findViewById(R.id.separator_shadow).setVisibility(View.GONE);
            findViewById(R.id.option_shadowcolor).setVisibility(View.GONE);
            findViewById(R.id.option_shadowsize).setVisibility(View.GONE);
            findViewById(R.id.separator_shadowsize).setVisibility(View.GONE);
        }
    }

    /**
     * Any shadowSize other than "normal" or "large" (compared ignoring case) leaves the spinner at
     * index 0, "small".
     */
    private void setupShadowSizeSpinner() {
        Spinner shadowSizeSpinner = (Spinner) findViewById(R.id.spinner_shadowsize);
        // shadowSize stores these size keys, not a number.
        final String[] shadowSizeOptions = { "small", "normal", "large" };
        final String[] shadowSizeOptionsStrings = {getString(R.string.small),
                    getString(R.string.normal), getString(R.string.large)};

        if (screenWidth <= 480) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner,
                    shadowSizeOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shadowSizeSpinner.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, shadowSizeOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            shadowSizeSpinner.setAdapter(adapter);
        }

        if (settings.shadowSize.equalsIgnoreCase("normal")) {
            shadowSizeSpinner.setSelection(1);
        } else if (settings.shadowSize.equalsIgnoreCase("large")) {
            shadowSizeSpinner.setSelection(2);
        }

        shadowSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View layout, int selected, long duration) {
                // Lower-casing with Locale.US matches how shadowType is stored. These keys are
                // already lower case, so the stored value equals the key.
                settings.shadowSize = shadowSizeOptions[selected].toLowerCase(Locale.US);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Unlike the fill pickers, the listener is on the whole shadow colour row. The dialog starts
     * from the current shadowColor.
     */
    private void setupShadowColorPicker() {
        findViewById(R.id.option_shadowcolor).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(),
                                new ColorPickerDialog.ColorListener() {
                                    public void onColorSelected(int newcolor) {
                                        settings.shadowColor = newcolor;
                                        setThumbColor((ImageView) findViewById(R.id.thumb_shadowcolor),
                                                settings.shadowColor);
                                    }
                                },
                                settings.shadowColor);
                        dialog.show();
                    }
                });
    }

    /**
     * The toggle is set up before the size spinner. Its handler moves the spinner to index 1 when
     * stroke is switched on.
     */
    private void setupStrokeSection() {
        setupStrokeToggle();

        setupStrokeSizeSpinner();

        setupStrokeColorPicker();
    }

    /**
     * strokeWidth 0 means stroke is off, and any other value means it is on. The listener is
     * cleared before setChecked so that, during refreshAll, the old listener cannot fire and
     * overwrite strokeWidth with 2 or 0.
     */
    private void setupStrokeToggle() {
        final ToggleButton toggleStroke = ((ToggleButton) findViewById(R.id.toggle_stroke));

        toggleStroke.setOnCheckedChangeListener(null);
        if (settings.strokeWidth != 0) {
            toggleStroke.setChecked(true);

            showStrokeOptions();
        } else {
            toggleStroke.setChecked(false);

            hideStrokeOptions();
        }

        toggleStroke.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning stroke on always resets the width to 2 (spinner index 1), not to the
                // width used before it was turned off. Turning it off sets 0, which the size
                // spinner's listener then leaves alone.
                if (isChecked == true) {
                    ((Spinner) findViewById(R.id.spinner_strokesize)).setSelection(1);

                    showStrokeOptions();

                    settings.strokeWidth = 2;
                } else {
                    hideStrokeOptions();

                    settings.strokeWidth = 0;
                }
            }
        });
    }

    /**
     * showStrokeOptions and hideStrokeOptions switch the same four views, the colour row, the size
     * row and their two separators.
     */
    private void showStrokeOptions() {
        findViewById(R.id.option_strokecolor).setVisibility(View.VISIBLE);
        findViewById(R.id.option_strokesize).setVisibility(View.VISIBLE);
        findViewById(R.id.separator_strokesize).setVisibility(View.VISIBLE);
        findViewById(R.id.separator_stroke).setVisibility(View.VISIBLE);
    }

    private void hideStrokeOptions() {
        findViewById(R.id.option_strokecolor).setVisibility(View.GONE);
        findViewById(R.id.option_strokesize).setVisibility(View.GONE);
        findViewById(R.id.separator_strokesize).setVisibility(View.GONE);
        findViewById(R.id.separator_stroke).setVisibility(View.GONE);
    }

    /**
     * The labels and values share an index, with width w shown at index w-1. For example, width 3
     * selects index 2 ("3"). Width 0 selects index 0 through Math.max.
     */
    private void setupStrokeSizeSpinner() {
        Spinner strokeSizeSpinner = (Spinner) findViewById(R.id.spinner_strokesize);
        final int[] strokeSizeOptions = { 1, 2, 3, 4, 5 };
        final String[] strokeSizeOptionsStrings = {"1", "2", "3", "4", "5"};

        if (screenWidth <= 480) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    R.layout.spinner,
                    strokeSizeOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            strokeSizeSpinner.setAdapter(adapter);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_1, strokeSizeOptionsStrings);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            strokeSizeSpinner.setAdapter(adapter);
        }

        strokeSizeSpinner.setSelection(Math.max(settings.strokeWidth-1, 0));

        strokeSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapter, View layout, int selected, long duration) {
                // Picks are ignored while stroke is off, so choosing a size alone never turns
                // stroke on. Only the toggle does.
                if (settings.strokeWidth != 0) {
                    settings.strokeWidth = strokeSizeOptions[selected];
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Like the shadow picker, this listens on the whole row. A pick stores strokeColor and
     * repaints thumb_strokecolor.
     */
    private void setupStrokeColorPicker() {
        findViewById(R.id.option_strokecolor).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(),
                                new ColorPickerDialog.ColorListener() {
                                    public void onColorSelected(int newcolor) {
                                        settings.strokeColor = newcolor;
                                        setThumbColor((ImageView) findViewById(R.id.thumb_strokecolor),
                                                settings.strokeColor);
                                    }
                                },
                                settings.strokeColor);
                        dialog.show();
                    }
                });
    }

    /**
     * The checkbox starts from glossy, and every change writes straight back to it.
     */
    private void setupGlossyCheckbox() {
        // The listener is not cleared before setChecked. During refreshAll the listener still
        // attached only writes back the value that was just read from glossy.
        final CheckBox checkboxGlossy = (CheckBox) findViewById(R.id.checkbox_glossy);

        if (settings.glossy) {
            checkboxGlossy.setChecked(true);
        } else {
            checkboxGlossy.setChecked(false);
        }

        checkboxGlossy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.glossy = isChecked;
            }
        });
    }

    /**
     * No extra is passed, and the id comes back in "selected_id" under request code 6. Applying
     * the preset happens in onActivityResult.
     */
    private void setupPresetPicker() {
        findViewById(R.id.option_preset).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Options.this, OptionListPresets.class);
                        startActivityForResult(i, 6);
                    }
                }
        );
    }

    /**
     * Sends the current fontId as "selected_id" under request code 3. The font list's reply also
     * carries "selected_warning".
     */
    private void setupFontPicker() {
        findViewById(R.id.option_font).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(Options.this, OptionListFonts.class);
                        i.putExtra("selected_id", settings.fontId);
                        startActivityForResult(i, 3);
                    }
                }
        );
    }

    /**
     * Same pattern as setupColor2Picker, but for fillColor and thumb_color.
     */
    private void setupColorPicker() {
        findViewById(R.id.thumb_color).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        ColorPickerDialog dialog = new ColorPickerDialog(v.getContext(),
                                new ColorPickerDialog.ColorListener() {
                                    public void onColorSelected(int newcolor) {
                                        settings.fillColor = newcolor;
                                        setThumbColor((ImageView) findViewById(R.id.thumb_color),
                                                settings.fillColor);
                                    }
                                },
                                settings.fillColor);
                        dialog.show();
                    }
                });
    }

    /**
     * Each exit from this screen (back, the home arrow, the go item) ends here with RESULT_OK and
     * an Intent that has no extras.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Inflates R.menu.go. The unlock icon is visible only when EditionFlags.isFreeEdition is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.go, menu);

        if (EditionFlags.isFreeEdition) {
            menu.findItem(R.id.unlock_icon).setVisible(true);
        } else {
            menu.findItem(R.id.unlock_icon).setVisible(false);
        }

        return true;
    }

    /**
     * Without this override, back would finish with the default RESULT_CANCELED instead of
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Java jumps straight to the matching case label, so placing default between cases does not
     * change which branch runs. Handled items return true, and unknown ones go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The home arrow routes through onBackPressed, so it gives the same RESULT_OK as
                // the back key.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
            case R.id.unlock_icon:
                FullVersionDialogs.showFullVersionDialog(this);
                break;
            case R.id.menu_go:
                finishWithResult();
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Results other than RESULT_OK are dropped, leaving settings unchanged. The request codes
        // 3, 4 and 6 are the ones used by the font, texture and preset launches.
        if (resultCode == RESULT_OK){
            Bundle bundle = i.getExtras();

            switch (requestCode) {
                case 3:
                    settings.fontId = bundle.getString("selected_id");

                    // Missing extras default to false, which hides both font warnings.
                    boolean warning = bundle.getBoolean("selected_warning", false);
                    if (warning) {
                        findViewById(R.id.warning_font).setVisibility(View.VISIBLE);
                        findViewById(R.id.warning_font_preset).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.warning_font).setVisibility(View.GONE);
                        findViewById(R.id.warning_font_preset).setVisibility(View.GONE);
                    }

                    updateFontPreview();
                    break;
                case 4:
                    // Only textureName is stored here. fillMode is set by the spinner, not by this
                    // result.
                    settings.textureName = bundle.getString("selected_id");
                    updateTexturePreview();
                    break;
                case 6:
                    settings.presetId = bundle.getString("selected_id");

                    // When ask_preset is true, the preset is loaded asynchronously, and the
                    // preview and controls refresh only when loading finishes. When it is false,
                    // they refresh right away. presetId must parse as an int, or parseInt throws
                    // NumberFormatException.
                    boolean ask = bundle.getBoolean("ask_preset");
                    if (ask) {
                        Runnable run = new Runnable() {
                            public void run() {
                                updatePresetPreview();
                                refreshAll();
                            }
                        };

                        OptionListPresets.loadPresetAsync(this, Integer.parseInt(settings.presetId), run);
                    } else {
                        updatePresetPreview();
                        refreshAll();
                    }
                    break;
            }
        }
    }

    /**
     * Recomputes screenWidth first, because the spinner setups below choose their adapters from
     * it. Then every setup re-reads settings and re-attaches listeners. It does not change which
     * mode section is visible or reload the preset preview.
     */
    private void refreshAll() {
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();

        screenWidth = AppUtils.getDisplayWidth(display);

        setupCustomizeButton();
        setupShowPresetButton();

        setupPresetPicker();
        setupFontPicker();

        setupFillSection();

        setupShadowSection();
        setupStrokeSection();

        setupAlignmentSpinner();
        setupGlossyCheckbox();

        updateFontPreview();
        updateTexturePreview();

        updateColorThumbs();

        applySmallScreenLayout();
    }

    /**
     * An empty fontId passes an empty URL with no_thumb as the fallback. Otherwise, font "42"
     * loads <cdn server>/cdn/images/font_previews/42.jpg.
     */
    private void updateFontPreview() {
        ImageView font_thumb = (ImageView) findViewById(R.id.thumb_font);
        String previewurl;
        if (settings.fontId.equals("")) {
            previewurl = "";
        } else {
            previewurl = ServerManager.getCdnServer(this) + "/cdn/images/font_previews/"
                    + settings.fontId + ".jpg";
        }
        GlideHelper.loadThumb(this, previewurl, font_thumb, R.drawable.no_thumb);
    }

    /**
     * A presetId of "" or "0" shows the bundled default_preset image instead of a download.
     */
    private void updatePresetPreview() {
        AppUtils.logInfo("LOG", "changing to preset " + settings.presets);
        ImageView preset_view_thumb = (ImageView) findViewById(R.id.thumb_preset);

        if (settings.presetId.equals("") || settings.presetId.equals("0")) {
            GlideHelper.loadResourceThumb(this, R.drawable.default_preset, preset_view_thumb);
        } else {
            // Preset 12 loads <cdn server>/cdn/images/dornetec_presets_previews/12.jpg, with
            // default_preset as the fallback.
            String previewurl = ServerManager.getCdnServer(this) + "/cdn/images/dornetec_presets_previews/"
                    + settings.presetId + ".jpg";
            GlideHelper.loadThumb(this, previewurl, preset_view_thumb,
                    R.drawable.default_preset);
        }

        // The locale code is compared with the preset's notsupported list to decide whether both
        // font warnings show.
        String locale = AppUtils.getLocaleCode(this);

        // With no presets loaded, the font warnings are hidden. Otherwise, isLocaleUnsupported
        // decides from the locale code and the preset's notsupported list.
        if (settings.presets != null && OptionListFonts.isLocaleUnsupported(locale,
                settings.presets.notsupported)) {
            findViewById(R.id.warning_font).setVisibility(View.VISIBLE);
            findViewById(R.id.warning_font_preset).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.warning_font).setVisibility(View.GONE);
            findViewById(R.id.warning_font_preset).setVisibility(View.GONE);
        }
    }

    /**
     * An empty textureName shows no_thumb. Otherwise, texture "abc" loads <cdn
     * server>/cdn/images/photoscripter_previews/abc.jpg with no_thumb as the fallback.
     */
    private void updateTexturePreview() {
        ImageView texture_thumb = (ImageView) findViewById(R.id.thumb_texture);

        AppUtils.logInfo("textureresult", " texture: " + settings.textureName);

        if (settings.textureName.equals("")) {
            GlideHelper.loadResourceThumb(this, R.drawable.no_thumb, texture_thumb);
        } else {
            String previewurl = ServerManager.getCdnServer(this)
                    + "/cdn/images/photoscripter_previews/" + settings.textureName + ".jpg";
            GlideHelper.loadThumb(this, previewurl, texture_thumb, R.drawable.no_thumb);
        }
    }

    /**
     * The int is read as an ARGB colour by ColorDrawable, so a colour with zero alpha paints a
     * transparent thumb.
     */
    private void setThumbColor(ImageView color_thumb, int newcolor) {
        color_thumb.setImageDrawable(new ColorDrawable((newcolor)));
    }
}
