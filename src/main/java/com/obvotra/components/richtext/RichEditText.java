/*
 * An EditText that applies bold, italics and four mutually exclusive line styles (a plain
 * underline, two underline variants told apart only by span type id, and strikethrough) through
 * registered toggle buttons, and exports the text as HTML or as inline-tag markup. When a toggle
 * is clicked with a non-empty selection, applyStyle adds or removes spans over that selection,
 * then onSelectionChanged resets every toggle from the spans it finds. With only a caret, the
 * toggles keep their checked state, and StyleWatcher applies that state to each single character
 * typed, also carrying the previous character's line style forward. getMarkupText walks the text
 * one character at a time and inserts properly nested open and close tags. The toggle fields are
 * shared state for all of these paths, and several paths use them without null checks, so all six
 * setters are expected to run before the user clicks or types.
 */
package com.obvotra.components.richtext;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.ParcelableSpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.obvotra.components.utils.AppUtils;

public class RichEditText extends EditText {

    /**
     * Opening and closing strings used only by getMarkupText; the double and error variants share
     * the same "</span>" close string.
     */
    private CharSequence boldOpenTag = "<b>";
    private CharSequence boldCloseTag = "</b>";
    private CharSequence italicsOpenTag = "<i>";
    private CharSequence italicsCloseTag = "</i>";
    private CharSequence underlineOpenTag = "<u>";
    private CharSequence underlineCloseTag = "</u>";
    private CharSequence underDoubleOpenTag = "<span underline='double'>";
    private CharSequence underDoubleCloseTag = "</span>";
    private CharSequence underErrorOpenTag = "<span underline='error'>";
    private CharSequence underErrorCloseTag = "</span>";
    private CharSequence strikeOpenTag = "<s>";
    private CharSequence strikeCloseTag = "</s>";
    /**
     * Consulted by setTextHTML for image tags; the default from init returns null for every source
     * until setImageGetter replaces it.
     */
    private Html.ImageGetter imageGetter;
    /**
     * Null until the matching setter runs. With an empty selection, the checked state of each
     * button is the pending style for the next typed character, which StyleWatcher reads.
     */
    private ToggleButton boldToggle, italicsToggle, underlineToggle, underDoubleToggle, underErrorToggle, strikeToggle;
    View buttonBar = null;

    public RichEditText(Context context) {
        super(context);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so each instance has an image getter and exactly one
     * StyleWatcher attached.
     */
    private void init() {
        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                return null;
            }
        };
        this.addTextChangedListener(new StyleWatcher());
    }

    /**
     * Toggles one style over the current selection: 0 bold, 1 italics, 2 underline, 3 double
     * underline, 4 error underline, 5 strikethrough. An empty selection does nothing here; in that
     * case the toggle's own state and StyleWatcher handle the next characters typed.
     */
    private void applyStyle(int style) {
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        // The selection is backwards when the anchor lies after the caret, for example when
        // dragging leftwards; swapping gives a start of at most end for getSpans and setSpan.
        if (selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        if (selectionEnd > selectionStart) {
            Spannable str = getText();
            // Set when this style was already present in the range. Removing it is then the whole
            // action (toggle off); otherwise a fresh span covering the selection is added.
            boolean exists = false;
            switch (style) {
                case 0:
                    // getSpans returns every span overlapping the range, and removeSpan drops each
                    // one whole. Bolding is therefore cleared beyond the selection too: with bold
                    // on 0–10 and a selection of 3–5, all of 0–10 loses bold.
                    StyleSpan[] boldSpans = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                    for (int i = 0; i < boldSpans.length; i++) {
                        if (boldSpans[i].getStyle() == Typeface.BOLD) {
                            str.removeSpan(boldSpans[i]);
                            exists = true;
                        }
                    }
                    if (!exists) {
                        // EXCLUSIVE_EXCLUSIVE means text typed later at either edge is not
                        // covered, which is why StyleWatcher styles each new character itself.
                        str.setSpan(new StyleSpan(Typeface.BOLD), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Resets the toggles from the spans now present, overriding whatever checked
                    // state the click left on the button.
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;
                case 1:
                    StyleSpan[] italicsSpans = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
                    for (int i = 0; i < italicsSpans.length; i++) {
                        if (italicsSpans[i].getStyle() == Typeface.ITALIC) {
                            str.removeSpan(italicsSpans[i]);
                            exists = true;
                        }
                    }
                    if (!exists) {
                        str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;
                case 2:
                    // The four line styles exclude each other. Every custom line span (ids 1000,
                    // 1001, 1002) and every StrikethroughSpan in the range is removed, but only
                    // this style's own id 1000 counts as "exists". So selecting double-underlined
                    // text and pressing underline removes the 1001 span and adds a 1000 span.
                    CharacterStyle[] markupSpans = str.getSpans(selectionStart, selectionEnd, CharacterStyle.class);
                    // Strikethrough spans are fetched separately because the type-id checks in the
                    // loop below match only the three custom ids.
                    StrikethroughSpan[] markupSpan = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                    for (int i = 0; i < markupSpans.length; i++) {
                        // Spans that are not a ParcelableSpan, such as an image, are skipped. All
                        // span kinds this class creates implement it.
                        if (!(markupSpans[i] instanceof ParcelableSpan)) continue;
                        if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1000) {
                            str.removeSpan(markupSpans[i]);
                            exists = true;
                        } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1001) {
                            str.removeSpan(markupSpans[i]);
                        } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1002) {
                            str.removeSpan(markupSpans[i]);
                        }
                    }
                    for (int i = 0; i < markupSpan.length; i++)
                        str.removeSpan(markupSpan[i]);

                    if (!exists) {
                        str.setSpan(new MyUnderlineSpan(), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;
                case 3:
                    // Same pattern as case 2, but here the style's own id is 1001, and finding it
                    // turns the double underline off.
                    CharacterStyle[] markupSpansDouble = str.getSpans(selectionStart, selectionEnd, CharacterStyle.class);
                    StrikethroughSpan[] markupSpanDouble = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                    for (int i = 0; i < markupSpansDouble.length; i++) {
                        if (!(markupSpansDouble[i] instanceof ParcelableSpan)) continue;
                        if (((ParcelableSpan) markupSpansDouble[i]).getSpanTypeId() == 1000) {
                            str.removeSpan(markupSpansDouble[i]);
                        } else if (((ParcelableSpan) markupSpansDouble[i]).getSpanTypeId() == 1001) {
                            str.removeSpan(markupSpansDouble[i]);
                            exists = true;
                        } else if (((ParcelableSpan) markupSpansDouble[i]).getSpanTypeId() == 1002) {
                            str.removeSpan(markupSpansDouble[i]);
                        }
                    }
                    for (int i = 0; i < markupSpanDouble.length; i++)
                        str.removeSpan(markupSpanDouble[i]);

                    if (!exists) {
                        str.setSpan(new UnderDoubleSpan(), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;
                case 4:
                    // Same pattern, with 1002 as the style's own id.
                    CharacterStyle[] markupSpansError = str.getSpans(selectionStart, selectionEnd, CharacterStyle.class);
                    StrikethroughSpan[] markupSpanError = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                    for (int i = 0; i < markupSpansError.length; i++) {
                        if (!(markupSpansError[i] instanceof ParcelableSpan)) continue;
                        if (((ParcelableSpan) markupSpansError[i]).getSpanTypeId() == 1000) {
                            str.removeSpan(markupSpansError[i]);
                        } else if (((ParcelableSpan) markupSpansError[i]).getSpanTypeId() == 1001) {
                            str.removeSpan(markupSpansError[i]);
                        } else if (((ParcelableSpan) markupSpansError[i]).getSpanTypeId() == 1002) {
                            str.removeSpan(markupSpansError[i]);
                            exists = true;
                        }
                    }
                    for (int i = 0; i < markupSpanError.length; i++)
                        str.removeSpan(markupSpanError[i]);

                    if (!exists) {
                        str.setSpan(new UnderErrorSpan(), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;
                case 5:
                    // For strikethrough, all three custom line spans are removed without setting
                    // exists, because presence is decided by the StrikethroughSpan loop below.
                    CharacterStyle[] markupSpansStrike = str.getSpans(selectionStart, selectionEnd, CharacterStyle.class);
                    StrikethroughSpan[] markupSpanStrike = str.getSpans(selectionStart, selectionEnd, StrikethroughSpan.class);
                    for (int i = 0; i < markupSpansStrike.length; i++) {
                        if (!(markupSpansStrike[i] instanceof ParcelableSpan)) continue;
                        if (((ParcelableSpan) markupSpansStrike[i]).getSpanTypeId() == 1000) {
                            str.removeSpan(markupSpansStrike[i]);
                        } else if (((ParcelableSpan) markupSpansStrike[i]).getSpanTypeId() == 1001) {
                            str.removeSpan(markupSpansStrike[i]);
                        } else if (((ParcelableSpan) markupSpansStrike[i]).getSpanTypeId() == 1002) {
                            str.removeSpan(markupSpansStrike[i]);
                        }
                    }
                    for (int i = 0; i < markupSpanStrike.length; i++) {
                        str.removeSpan(markupSpanStrike[i]);
                        exists = true;
                    }

                    if (!exists) {
                        str.setSpan(new StrikethroughSpan(), selectionStart,
                                selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    onSelectionChanged(selectionStart, selectionEnd);
                    break;

            }
        }

    }

    /**
     * Called by the framework whenever the selection moves, and by applyStyle after each change.
     * It recomputes the six flags and writes them to any registered toggles.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        boolean boldExists = false, italicsExists = false, underlinedExists = false,
                underdoubleExists = false, undererrorExists = false, strikeExists = false;
        AppUtils.logDebug("RichEditText", "onSelectionChanged: selStart: " + selStart + ", selEnd: " + selEnd);
        // With a caret, the spans are not consulted: the toggles stay as the user set them, and
        // only their mutual exclusion is enforced.
        if (selStart == selEnd) {
            if (boldToggle != null && boldToggle.isChecked())
                boldExists = true;
            if (italicsToggle != null && italicsToggle.isChecked())
                italicsExists = true;
            // The checks run in the order underline, double, error, strike, and each one unchecks
            // the later ones before they are tested, so the first checked line toggle in that
            // order wins. If underline and strike are both checked, only underline remains.
            if (underlineToggle != null && underlineToggle.isChecked()) {
                underlinedExists = true;
                // The other three line toggles are dereferenced without null checks, so all four
                // line toggles must be registered together.
                underDoubleToggle.setChecked(false);
                underErrorToggle.setChecked(false);
                strikeToggle.setChecked(false);
            }
            if (underDoubleToggle != null && underDoubleToggle.isChecked()) {
                underdoubleExists = true;
                underlineToggle.setChecked(false);
                underErrorToggle.setChecked(false);
                strikeToggle.setChecked(false);
            }
            if (underErrorToggle != null && underErrorToggle.isChecked()) {
                undererrorExists = true;
                underlineToggle.setChecked(false);
                underDoubleToggle.setChecked(false);
                strikeToggle.setChecked(false);
            }
            if (strikeToggle != null && strikeToggle.isChecked()) {
                strikeExists = true;
                underlineToggle.setChecked(false);
                underDoubleToggle.setChecked(false);
                underErrorToggle.setChecked(false);
            }
        } else {
            // A flag is set if its style overlaps any part of the range, so a toggle shows as
            // checked even when only part of the selection carries that style.
            CharacterStyle[] styleSpans = getText().getSpans(selStart, selEnd, CharacterStyle.class);
            for (int i = 0; i < styleSpans.length; i++) {
                if (styleSpans[i] instanceof StyleSpan) {
                    if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.BOLD) {
                        boldExists = true;
                    } else if (((StyleSpan) styleSpans[i]).getStyle() == Typeface.ITALIC) {
                        italicsExists = true;
                    }
                } else if (!(styleSpans[i] instanceof ParcelableSpan)) {
                } else if (((ParcelableSpan) styleSpans[i]).getSpanTypeId() == 1000) {
                    underlinedExists = true;
                } else if (((ParcelableSpan) styleSpans[i]).getSpanTypeId() == 1001) {
                    underdoubleExists = true;
                } else if (((ParcelableSpan) styleSpans[i]).getSpanTypeId() == 1002) {
                    undererrorExists = true;
                } else if (styleSpans[i] instanceof StrikethroughSpan) {
                    strikeExists = true;
                }
            }
        }
        // In the caret case, this writes back values derived from the toggles themselves after
        // exclusion, so only the unchecked losers change.
        if (boldToggle != null) {
            if (boldExists)
                boldToggle.setChecked(true);
            else
                boldToggle.setChecked(false);
        }
        if (italicsToggle != null) {
            if (italicsExists)
                italicsToggle.setChecked(true);
            else
                italicsToggle.setChecked(false);
        }
        if (underlineToggle != null) {
            if (underlinedExists)
                underlineToggle.setChecked(true);
            else
                underlineToggle.setChecked(false);
        }
        if (underDoubleToggle != null) {
            if (underdoubleExists)
                underDoubleToggle.setChecked(true);
            else
                underDoubleToggle.setChecked(false);
        }
        if (underErrorToggle != null) {
            if (undererrorExists)
                underErrorToggle.setChecked(true);
            else
                underErrorToggle.setChecked(false);
        }
        if (strikeToggle != null) {
            if (strikeExists)
                strikeToggle.setChecked(true);
            else
                strikeToggle.setChecked(false);
        }
    }

    public void setButtonBar(View buttonBar) {
        this.buttonBar = buttonBar;
    }

    public Spanned getSpannedText() {
        return getText();
    }

    public void setSpannedText(Spanned text) {
        setText(text);
    }

    public String getStringText() {
        return getText().toString();
    }
	
	public void setStringText(String text) {
		setText(text);
	}	

    /**
     * The three custom line spans are plain CharacterStyle subclasses, not UnderlineSpan. Use
     * getMarkupText when the line variants must be kept apart.
     */
    public String getTextHTML() {
        return Html.toHtml(getText());
    }

    /**
     * The current imageGetter is used for image tags. The null tag handler leaves tags that Html
     * does not know to its default handling.
     */
    public void setTextHTML(String text) {
        setText(Html.fromHtml(text, imageGetter, null));
    }

    public void setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    /**
     * Replaces any click listener on the button. With a selection, the click toggles bold there;
     * with a caret, only the button's flipped state matters, and StyleWatcher reads it.
     */
    public void setBoldToggleButton(ToggleButton button) {
        boldToggle = button;
        boldToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                applyStyle(0);
            }
        });
    }

    public void setItalicsToggleButton(ToggleButton button) {
        italicsToggle = button;
        italicsToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                applyStyle(1);
            }
        });
    }

    /**
     * The other three line toggles are unchecked first, so that with a caret only one line style
     * is pending. This requires those three toggles to be registered already.
     */
    public void setUnderlineToggleButton(ToggleButton button) {
        underlineToggle = button;
        underlineToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                underDoubleToggle.setChecked(false);
                underErrorToggle.setChecked(false);
                strikeToggle.setChecked(false);
                applyStyle(2);
            }
        });
    }

    /**
     * Same as the underline setter: it clears the other line toggles, then toggles style 3.
     */
    public void setUnderlineDoubleToggleButton(ToggleButton button) {
        underDoubleToggle = button;
        underDoubleToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                underlineToggle.setChecked(false);
                underErrorToggle.setChecked(false);
                strikeToggle.setChecked(false);
                applyStyle(3);
            }
        });
    }

    /**
     * Same pattern for style 4.
     */
    public void setUnderlineErrorToggleButton(ToggleButton button) {
        underErrorToggle = button;
        underErrorToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                underlineToggle.setChecked(false);
                underDoubleToggle.setChecked(false);
                strikeToggle.setChecked(false);
                applyStyle(4);
            }
        });
    }

    /**
     * Same pattern for style 5, the strikethrough line style.
     */
    public void setStrikethroughToggleButton(ToggleButton button) {
        strikeToggle = button;
        strikeToggle.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                underlineToggle.setChecked(false);
                underDoubleToggle.setChecked(false);
                underErrorToggle.setChecked(false);
                applyStyle(5);
            }
        });
    }

    /**
     * setText("") drops all text and spans. StyleWatcher then sees after == 0 and applies nothing.
     */
    public void setClearButton(View button) {
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                setText("");
            }
        });
    }

    /**
     * Works in two steps per edit: beforeTextChanged records which custom line style the
     * neighbouring old character had and how many characters are coming in, then afterTextChanged
     * styles the single new character. The spans are exclusive at their edges and do not grow on
     * their own, so this carries styling forward one character at a time.
     */
    private class StyleWatcher implements TextWatcher {

        /**
         * The three flags give the custom line style of the character next to the edit point
         * before the change. afterCount is the number of characters the edit inserts.
         */
        boolean underlineBefore = false, underDoubleBefore = false, underErrorBefore = false;
        int afterCount = 0;

        public StyleWatcher() {
        }

        /**
         * With a caret, onSelectionChanged never reads spans, so moving into underlined text does
         * not check the toggle. The inherited flags below are what let typing continue the
         * underline.
         */
        public void afterTextChanged(Editable editable) {
            int position = Selection.getSelectionStart(editable);
            AppUtils.logDebug("RichEditText", "after text changed: editable: !" + editable + "!, position: " + position);
            // Acts only on an edit that inserts exactly one character with the caret past it, such
            // as typing "a". Pastes of several characters and pure deletions (afterCount 0) are
            // left alone. The new character is taken to be the one just before the caret.
            if (0 < position && afterCount == 1) {
                // Spaces get no spans at all, not even from checked toggles.
                if (editable.subSequence(position - 1, position).toString().equals(" ")) {
                    AppUtils.logDebug("AMAZON", "space");
                } else {
                    // A checked toggle wins. Failing that, an inherited line style applies only if
                    // no other line toggle is checked. Example: the previous character is
                    // double-underlined and no toggles are checked, so this test fails, the next
                    // one passes through underDoubleBefore, and the new character gets an
                    // UnderDoubleSpan.
                    if (underlineToggle.isChecked() ||
                            (underlineBefore &&
                                    !underDoubleToggle.isChecked() && !underErrorToggle.isChecked() && !strikeToggle.isChecked())) {
                        AppUtils.logDebug("AMAZON", "underline");
                        editable.setSpan(new MyUnderlineSpan(), position - 1, position,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (underDoubleToggle.isChecked() ||
                            (underDoubleBefore &&
                                    !underErrorToggle.isChecked() && !strikeToggle.isChecked())) {
                        AppUtils.logDebug("AMAZON", "underdouble");
                        editable.setSpan(new UnderDoubleSpan(), position - 1, position,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (underErrorToggle.isChecked() ||
                            (underErrorBefore &&
                                    !strikeToggle.isChecked())) {
                        AppUtils.logDebug("AMAZON", "undererror");
                        editable.setSpan(new UnderErrorSpan(), position - 1, position,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // An exclusive span still grows when text is inserted strictly inside it,
                        // so the new character may already be covered. Each such underline-type
                        // span is removed, and removeSpan drops the whole span, not just this
                        // character.
                        AppUtils.logDebug("AMAZON", "else");
                        CharacterStyle[] styleSpans = editable.getSpans(position - 1, position,
                                CharacterStyle.class);
                        for (int i = 0; i < styleSpans.length; i++) {

                            if (styleSpans[i] instanceof UnderlineSpan || styleSpans[i] instanceof MyUnderlineSpan ||
                                    styleSpans[i] instanceof UnderDoubleSpan || styleSpans[i] instanceof UnderErrorSpan) {
                                editable.removeSpan(styleSpans[i]);
                            }
                        }
                    }
                    // Bold, italics and strike are added per character when their toggles are
                    // checked. Nothing is removed when they are unchecked. These calls dereference
                    // the toggles without null checks.
                    if (boldToggle.isChecked())
                        editable.setSpan(new StyleSpan(Typeface.BOLD),
                                position - 1, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (italicsToggle.isChecked())
                        editable.setSpan(new StyleSpan(Typeface.ITALIC),
                                position - 1, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (strikeToggle.isChecked()) {
                        editable.setSpan(new StrikethroughSpan(),
                                position - 1, position,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        /**
         * The flags are reset on every change, so a value from an earlier edit never leaks into
         * this one.
         */
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            CharacterStyle[] markupSpans;
            underlineBefore = false;
            underDoubleBefore = false;
            underErrorBefore = false;
            afterCount = after;
            AppUtils.logDebug("RichEditText", "before text changed: s: !" + s + "!, start: " + start + ", count: " + count + ", after: " + after);
            // A deletion or shrinking replacement. The queried character is at start+after-1: for
            // a pure deletion (after 0), that is the character before the deleted range. For
            // start=4, count=3, after=1, the range is 4–5, the first replaced character.
            if (count > after) {
                markupSpans = ((Spanned) s).getSpans(start + after - 1, start + after,
                        CharacterStyle.class);
                for (int i = 0; i < markupSpans.length; i++) {

                    if (!(markupSpans[i] instanceof ParcelableSpan)) continue;
                    if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1000) {
                        underlineBefore = true;
                    } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1001) {
                        underDoubleBefore = true;
                    } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1002) {
                        underErrorBefore = true;
                    }
                }
            } else if (!(start == 0 && count == 0)) {
                markupSpans = ((Spanned) s).getSpans(start + count - 1, start + count,
                        CharacterStyle.class);
                for (int i = 0; i < markupSpans.length; i++) {

                    if (!(markupSpans[i] instanceof ParcelableSpan)) continue;
                    if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1000) {
                        underlineBefore = true;
                    } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1001) {
                        underDoubleBefore = true;
                    } else if (((ParcelableSpan) markupSpans[i]).getSpanTypeId() == 1002) {
                        underErrorBefore = true;
                    }
                }
            }
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * Its only identity is type id 1002, which the style-matching code above checks. It draws the
     * same single underline as the other two custom spans, since drawing only calls
     * setUnderlineText.
     */
    private class UnderErrorSpan extends CharacterStyle implements
            ParcelableSpan, UpdateAppearance {

        public UnderErrorSpan() {
        }

        /**
         * The id that applyStyle, onSelectionChanged, StyleWatcher and getMarkupText match on for
         * the error underline.
         */
        public int getSpanTypeId() {
            return 1002;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The span holds no fields, so there is nothing to write.
         */
        public void writeToParcel(Parcel dest, int flags) {
        }
        // android-all exposes these hidden ParcelableSpan members as abstract.
        public int getSpanTypeIdInternal() { return getSpanTypeId(); }
        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }

    /**
     * Identified by type id 1001. It draws a single underline like the other custom line spans.
     */
    private class UnderDoubleSpan extends CharacterStyle implements
            ParcelableSpan, UpdateAppearance {

        public UnderDoubleSpan() {
        }

        public int getSpanTypeId() {
            return 1001;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
        public int getSpanTypeIdInternal() { return getSpanTypeId(); }
        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }

    /**
     * Identified by type id 1000. It is a separate class from the framework UnderlineSpan, which
     * the type-id checks do not match.
     */
    private class MyUnderlineSpan extends CharacterStyle implements
            ParcelableSpan, UpdateAppearance {

        public MyUnderlineSpan() {
        }

        public int getSpanTypeId() {
            return 1000;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
        }
        public int getSpanTypeIdInternal() { return getSpanTypeId(); }
        public void writeToParcelInternal(Parcel dest, int flags) { writeToParcel(dest, flags); }

        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
        }
    }

    /**
     * One entry in getMarkupText's stack of open styles. text is the close tag to emit, closed is
     * set once the style ends, and styleType uses the same 0–5 numbering as applyStyle.
     */
    public class MarkupTag {

        CharSequence text = "";
        boolean closed = false;
        int styleType = -1;

        public MarkupTag(CharSequence text, int styleType) {
            this.text = text;
            this.styleType = styleType;
        }
    }

    /**
     * The number of tag characters inserted so far, so original index i sits at markupOffset + i
     * in the builder. It is reset at each call and left holding the total tag length afterwards.
     */
    public int markupOffset;

    /**
     * Converts the styled text into a string with inline markup tags.
     *
     * @return String containing text.
     */
    public String getMarkupText() {
        // The style state of the previous character. Invariant: a style has an entry in list
        // exactly while its old flag is true.
        boolean old_bold = false, old_italics = false, old_underlined = false,
                old_underdouble = false, old_undererror = false, old_strike = false;
        // The stack slot of each open style, or -1 when it is not open.
        int index_bold = -1, index_italics = -1, index_underlined = -1,
                index_underdouble = -1, index_undererror = -1, index_strike = -1;

        Spannable spannable = getText();
        AppUtils.logDebug("RichEditText", "parse text: spannable: " + spannable);

        // Each style is pushed only while its old flag is false and is popped before that flag is
        // cleared, so at most six entries exist at once.
        MarkupTag[] list = new MarkupTag[6];
        int index = 0, index_aux = 0;
        // Tags are inserted into this copy, while spans are still read from the unchanged
        // original.
        SpannableStringBuilder new_spannable = new SpannableStringBuilder(spannable);
        AppUtils.logDebug("RichEditText", "parse text: new_spannable: " + new_spannable);

        markupOffset = 0;
        for (int i = 0; i < spannable.length(); i++) {
            boolean boldExists = false, italicsExists = false, underlinedExists = false,
                    underdoubleExists = false, undererrorExists = false, strikeExists = false, close = false;
            // Spans covering character i; the flag chain matches the one in onSelectionChanged.
            CharacterStyle[] styleSpans = spannable.getSpans(i, i + 1, CharacterStyle.class);
            for (int j = 0; j < styleSpans.length; j++) {
                if (styleSpans[j] instanceof StyleSpan) {
                    if (((StyleSpan) styleSpans[j]).getStyle() == Typeface.BOLD) {
                        boldExists = true;
                    } else if (((StyleSpan) styleSpans[j]).getStyle() == Typeface.ITALIC) {
                        italicsExists = true;
                    }
                } else if (!(styleSpans[j] instanceof ParcelableSpan)) {
                } else if (((ParcelableSpan) styleSpans[j]).getSpanTypeId() == 1000) {
                    underlinedExists = true;
                } else if (((ParcelableSpan) styleSpans[j]).getSpanTypeId() == 1001) {
                    underdoubleExists = true;
                } else if (((ParcelableSpan) styleSpans[j]).getSpanTypeId() == 1002) {
                    undererrorExists = true;
                } else if (styleSpans[j] instanceof StrikethroughSpan) {
                    strikeExists = true;
                }
            }
            // A style that was on at i-1 and is off at i marks its stack entry as closed.
            if (old_bold && !boldExists) {
                close = true;
                list[index_bold].closed = true;
                index_bold = -1;
            }
            if (old_italics && !italicsExists) {
                close = true;
                list[index_italics].closed = true;
                index_italics = -1;
            }
            if (old_underlined && !underlinedExists) {
                close = true;
                list[index_underlined].closed = true;
                index_underlined = -1;
            }
            if (old_underdouble && !underdoubleExists) {
                close = true;
                list[index_underdouble].closed = true;
                index_underdouble = -1;
            }
            if (old_undererror && !undererrorExists) {
                close = true;
                list[index_undererror].closed = true;
                index_undererror = -1;
            }
            if (old_strike && !strikeExists) {
                close = true;
                list[index_strike].closed = true;
                index_strike = -1;
            }

            // Keeps tags properly nested: it finds the lowest closed entry r, emits every close
            // tag from the top down to r, and truncates the stack to r. Styles above r that are
            // still active have their old flags cleared, so they reopen below. Example: for
            // "abcdefghi" with bold on 0–6 and italics on 2–9, at i=6 this emits "</i></b>" and
            // then reopens "<i>".
            if (close) {
                for (int r = 0; r < index; r++) {
                    if (list[r].closed) {
                        for (int z = index - 1; z > r - 1; z--) {
                            MarkupTag tag = list[z];
                            new_spannable.insert(markupOffset + i, tag.text);
                            markupOffset += tag.text.length();
                            switch (tag.styleType) {
                                case 0: //bold
                                    old_bold = false;
                                    break;
                                case 1: //italics
                                    old_italics = false;
                                    break;
                                case 2: //underlined
                                    old_underlined = false;
                                    break;
                                case 3: //underdouble
                                    old_underdouble = false;
                                    break;
                                case 4: //undererror
                                    old_undererror = false;
                                    break;
                                case 5: //strike
                                    old_strike = false;
                                    break;
                            }
                        }
                        // When close is true, at least one entry has closed set, so r is always
                        // found.
                        index_aux = r;
                        break;
                    }
                }
                index = index_aux;
                index_aux = 0;
            }
            // Opens tags in the fixed order bold, italics, underline, double, error, strike,
            // pushing the matching close tag for each.
            if (boldExists && !old_bold) {
                new_spannable.insert(markupOffset + i, boldOpenTag);
                markupOffset += boldOpenTag.length();
                list[index] = new MarkupTag(boldCloseTag, 0); //bold
                index_bold = index;
                index++;
            }
            if (italicsExists && !old_italics) {
                new_spannable.insert(markupOffset + i, italicsOpenTag);
                markupOffset += italicsOpenTag.length();
                list[index] = new MarkupTag(italicsCloseTag, 1); //italics
                index_italics = index;
                index++;
            }
            if (underlinedExists && !old_underlined) {
                new_spannable.insert(markupOffset + i, underlineOpenTag);
                markupOffset += underlineOpenTag.length();
                list[index] = new MarkupTag(underlineCloseTag, 2); //underlined
                index_underlined = index;
                index++;
            }
            if (underdoubleExists && !old_underdouble) {
                new_spannable.insert(markupOffset + i, underDoubleOpenTag);
                markupOffset += underDoubleOpenTag.length();
                list[index] = new MarkupTag(underDoubleCloseTag, 3); //underdouble
                index_underdouble = index;
                index++;
            }
            if (undererrorExists && !old_undererror) {
                new_spannable.insert(markupOffset + i, underErrorOpenTag);
                markupOffset += underErrorOpenTag.length();
                list[index] = new MarkupTag(underErrorCloseTag, 4); //undererror
                index_undererror = index;
                index++;
            }
            if (strikeExists && !old_strike) {
                new_spannable.insert(markupOffset + i, strikeOpenTag);
                markupOffset += strikeOpenTag.length();
                list[index] = new MarkupTag(strikeCloseTag, 5); //strike
                index_strike = index;
                index++;
            }
            // Recorded after all opens, so the next character compares against this one's styles.
            old_bold = boldExists;
            old_italics = italicsExists;
            old_underlined = underlinedExists;
            old_underdouble = underdoubleExists;
            old_undererror = undererrorExists;
            old_strike = strikeExists;

        }

        // Closes whatever is still open, in reverse order, at the end of the builder. The example
        // above ends as "<b>ab<i>cdef</i></b><i>ghi</i>".
        for (int k = index - 1; k > -1; k--) {
            new_spannable.insert(spannable.length() + markupOffset, list[k].text);
            markupOffset += list[k].text.length();
        }

        // toString drops the spans, leaving plain text with inline tags. Empty text gives an empty
        // string.
        return new_spannable.toString();
    }
}
