/*
 * A floating panel made of a toggle button and a collapsible content area, which opens and closes
 * by sliding the toggle frame and scaling the content horizontally. The constructor reads the
 * panel's dimensions and then calls setup, which inflates the layout, builds the animations
 * through setHorizontalAttach and starts with the buttons and tool rows disabled. close posts a
 * delayed task that hides the content and, for a right attachment, shifts the panel by
 * slideOffset; open cancels that task and runs it at once before shifting back. snapToEdges picks
 * a left, right or free attachment from how near the toggle frame's centre is to the parent's
 * edges, and opens the panel when it snaps to a side.
 */
package com.obvotra.components.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ToolPanel extends FrameLayout {

    private View rootView;
    private LinearLayout content;

    private View toggleFrame;

    /**
     * Ids for up to eleven tool rows, which setToolsEnabled looks up inside the content; a row
     * only takes part once a view carrying one of these ids is in the content. Below API 17 the
     * ids come from AppUtils.nextId, because View.generateViewId does not exist there.
     */
    public final int rowId1;
    public final int rowId2;
    public final int rowId3;
    public final int rowId4;
    public final int rowId5;
    public final int rowId6;
    public final int rowId7;
    public final int rowId8;
    public final int rowId9;
    public final int rowId10;
    public final int rowId11;
    private final static Set<String> TOOL_NAMES = new HashSet<>(Arrays.asList(
            "Zoom",
            "Rotate",
            "Cutout",
            "To back",
            "To front",
            "Bight",
            "Contrast",
            "Saturation",
            "Hue",
            "Alpha",
            "Dup",
            "Skew Horizontal",
            "Skew Vertical",
            "Flip Horizontal",
            "Flip Vertical",
            "Delete",
            "Expand Horizontal",
            "Expand Vertical"
    ));

    /**
     * Created in setup on the constructing thread, whose looper runs the delayed hide that close
     * posts.
     */
    private Handler handler;
    /**
     * The delayed hide posted by close, kept so that open can cancel it and run it early; it sets
     * itself back to null when it runs, so a non-null value means a close is still pending.
     */
    private Runnable pendingHide;
    private List<Button> buttons;
    private int itemCount;
    private int numberOfRows;
    private int sizeOfRows;

    private final int tableInset;

    private final int elementSize;
    private final int elementSpacing;
    private final static int TRANSITION_DURATION = 300;

    /**
     * Horizontal distance that the toggle frame slides, and that a right-attached panel shifts, on
     * open and close; setHorizontalAttach bakes the current value into the animations it builds,
     * so a later change only reaches them on the next rebuild.
     */
    private int slideOffset;

    private TranslateAnimation slideIn;
    private TranslateAnimation slideOut;
    private ScaleAnimation contentIn;
    private ScaleAnimation contentOut;
    /**
     * How near, in pixels, the toggle frame's centre must come to a parent edge before snapToEdges
     * and snapVertically attach the panel to that edge.
     */
    private final int edgeMargin;
    private final int minElementSize;

    private boolean buttonsEnabled;

    private boolean flag = false;

    private boolean opened;
    /**
     * Only ATTACH_RIGHT causes open and close to shift the panel by slideOffset.
     */
    private HorizontalAttach horizontalAttach;
    private VerticalAttach verticalAttach;
    Interpolator interpolator;

    /**
     * The dimension fields are read before setup runs; numberOfRows and sizeOfRows are zeroed here
     * and then set from the arguments inside setup.
     */
    public ToolPanel(Context context, int numberOfRows, int sizeOfRows) {
        super(context);
        buttons = new ArrayList<>();
        itemCount = 0;
        this.numberOfRows = 0;
        this.sizeOfRows = 0;
        opened = false;
        horizontalAttach = HorizontalAttach.ATTACH_RIGHT;
        verticalAttach = VerticalAttach.ATTACH_UP;
        rowId1 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId2 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId3 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId4 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId5 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId6 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId7 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId8 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId9 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId10 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        rowId11 = AppConfig.sdkVersion<17 ? AppUtils.nextId():View.generateViewId();
        buttonsEnabled = true;
        tableInset = Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_scrollPadding))
                + Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_tablePadding));
        elementSize = Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_sizeElement));
        elementSpacing = Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_interPadding));
        edgeMargin = Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_minDistanceParent));
        minElementSize = Math.round(getResources().getDimension(AppResources.DimenRes.panelButton_minWidthHeight_elem));
        setup(context, numberOfRows, sizeOfRows);
    }


    @SuppressLint("InlinedApi")
    @TargetApi(21)
    private void setup(Context context, int numberOfRows, int sizeOfRows) {
        // Wrap-content with top-right gravity, so a FrameLayout parent places the panel in its
        // top-right corner to begin with.
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        rootView = inflate(context, AppResources.LayoutIds.custom_panel_button, this);
        this.numberOfRows = numberOfRows;
        this.sizeOfRows = sizeOfRows;
        content = (LinearLayout) rootView.findViewById(AppResources.IdRes.panel_content);
        // The content starts hidden and only open makes it visible.
        content.setVisibility(INVISIBLE);
        toggleFrame = rootView.findViewById(AppResources.IdRes.toggle_frame);

        handler = new Handler();
        // The interpolator must be loaded before setHorizontalAttach below applies it;
        // fast_out_slow_in is used from API 21 up, and below that setHorizontalAttach falls back
        // to AccelerateDecelerateInterpolator.
        if (AppConfig.sdkVersion>20)
            interpolator = AnimationUtils.loadInterpolator(context.getApplicationContext(),android.R.interpolator.fast_out_slow_in);
        setHorizontalAttach(HorizontalAttach.ATTACH_RIGHT);
        Button btnToggle = (Button) rootView.findViewById(AppResources.IdRes.toggle_button);
        btnToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened)
                    close();
                else
                    open();
            }
        });
        // Starts with every listed button and every present tool row disabled; content must
        // already be found, because setToolsEnabled searches inside it.
        setAllEnabled(false);
        setToolsEnabled(false);
    }

    private enum HorizontalAttach {
        ATTACH_LEFT, MOVE_X, ATTACH_RIGHT
    }

    private enum VerticalAttach {
        ATTACH_UP, MOVE_Y, ATTACH_DOWN
    }

    /**
     * Rebuilds all four animations for the given attachment. With ATTACH_LEFT and MOVE_X the
     * toggle frame stays in place and the content grows from zero width at its left edge. With
     * ATTACH_RIGHT the toggle frame slides from slideOffset to 0 and back, and the content grows
     * from its right edge. Each scale acts only horizontally, pivots at the vertical centre and
     * runs for 300 ms.
     */
    private void setHorizontalAttach(HorizontalAttach state) {
        if (state == HorizontalAttach.MOVE_X || state == HorizontalAttach.ATTACH_LEFT) {
            horizontalAttach = state;
            slideIn = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            contentIn = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
            slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            contentOut = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else if (state == HorizontalAttach.ATTACH_RIGHT) {
            horizontalAttach = state;
            slideIn = new TranslateAnimation(Animation.ABSOLUTE, slideOffset, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            contentIn = new ScaleAnimation(0f, 1f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
            slideOut = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, slideOffset, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
            contentOut = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        if (AppConfig.sdkVersion>20) {
            slideIn.setInterpolator(interpolator);
            slideOut.setInterpolator(interpolator);
            contentIn.setInterpolator(interpolator);
            contentOut.setInterpolator(interpolator);
        } else {
            AccelerateDecelerateInterpolator accelInterpolator = new AccelerateDecelerateInterpolator();
            slideIn.setInterpolator(accelInterpolator);
            slideOut.setInterpolator(accelInterpolator);
            contentIn.setInterpolator(accelInterpolator);
            contentOut.setInterpolator(accelInterpolator);
        }

        contentIn.setDuration((long) TRANSITION_DURATION);
        slideIn.setDuration((long) TRANSITION_DURATION);
        contentOut.setDuration((long) TRANSITION_DURATION);
        slideOut.setDuration((long) TRANSITION_DURATION);
    }

    /**
     * Builds v's bounds in the parent's coordinates by subtracting the parent's window position
     * from v's, then tests the event point against them, so the event's coordinates must be
     * relative to the parent. Example: v at window (150, 300) and the parent at (50, 100), with v
     * 80x40, gives the rect (100, 200, 180, 240). getParent must be a ViewGroup.
     */
    public boolean isTouchInside(MotionEvent me, View v) {
        int[] location=new int[2];
        int x,y;
        int[] location_parent=new int[2];
        v.getLocationInWindow(location);
        AppUtils.setDebugFlag(getParent() instanceof ViewGroup);
        ((ViewGroup)getParent()).getLocationInWindow(location_parent);
        x = location[0]-location_parent[0];
        y = location[1]-location_parent[1];
        Rect r = new Rect(x,y,x+ v.getWidth(), y+v.getHeight());
        return r.contains(Math.round(me.getX()),Math.round(me.getY()));
    }

    /**
     * Acts only while the panel is open. The animations start at once, but the content is hidden,
     * and a right-attached panel shifted right, only after 320 ms, just past the 300 ms
     * animations, so the shrink plays to its end before the view disappears.
     */
    public void close() {
        if (opened) {
            opened = false;
            content.startAnimation(contentOut);
            toggleFrame.startAnimation(slideOut);
            // The move button is hidden only when it is not GONE, so a button taken out of the
            // layout stays out.
            if (rootView.findViewById(AppResources.IdRes.move_button).getVisibility()!=View.GONE)
                rootView.findViewById(AppResources.IdRes.move_button).setVisibility(INVISIBLE);
            pendingHide = new Runnable() {
                public void run() {
                    pendingHide = null;
                    content.setVisibility(INVISIBLE);
                    if (horizontalAttach == HorizontalAttach.ATTACH_RIGHT)
                        ToolPanel.this.setX(ToolPanel.this.getX() + ToolPanel.this.slideOffset);
                } };
            handler.postDelayed(pendingHide, 320);
        }
    }

    public void open() {
        if (!opened) {
            // A close still waiting to finish is completed now, so its shift pairs with this one.
            if (pendingHide != null) {
                handler.removeCallbacks(pendingHide);
                pendingHide.run();
            }
            // Undoes the rightward shift that close applied, so a right-attached panel returns to
            // its open position.
            if (horizontalAttach == HorizontalAttach.ATTACH_RIGHT) {
                ToolPanel.this.setX(ToolPanel.this.getX() - ToolPanel.this.slideOffset);
            }
            opened = true;
            content.setVisibility(VISIBLE);
            // As in close, a GONE move button is left GONE.
            if (rootView.findViewById(AppResources.IdRes.move_button).getVisibility()!=View.GONE)
                rootView.findViewById(AppResources.IdRes.move_button).setVisibility(VISIBLE);
            toggleFrame.startAnimation(slideIn);
            content.startAnimation(contentIn);
        }
    }

    /**
     * Enlarges the panel by 10%, and when it is closed also shifts it right by 4.375% of its
     * width, for example 14 px for a 320 px wide panel. translationXBy is relative, so the shift
     * cancels only if unhighlight runs while the panel is in the same open or closed state.
     */
    public void highlight() {
        if (opened) {
            ToolPanel.this.animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .start();
        } else {
            ToolPanel.this.animate()
                    .translationXBy((float)(ToolPanel.this.getWidth()*0.04375))
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .start();
        }
    }

    /**
     * Reverses highlight by scaling back to 1 and, when closed, shifting left by the same fraction
     * of the current width.
     */
    public void unhighlight() {
        if (opened) {
            ToolPanel.this.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .start();
        } else {
            ToolPanel.this.animate()
                    .translationXBy((float)(ToolPanel.this.getWidth()*-0.04375))
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .start();
        }
    }

    /**
     * Stores the flag and applies it to each button held in buttons.
     */
    public void setAllEnabled(Boolean b) {
        buttonsEnabled = b;
        for (Button button : buttons)
            button.setEnabled(b);
    }


    /**
     * For each of the eleven row ids, a row found in the content gets its seek bar, reset button
     * and tool button enabled or disabled together, and an id with no row is skipped. A row that
     * is present must contain all three children.
     */
    public void setToolsEnabled(boolean show){
        if (content.findViewById(rowId1) != null) {
            content.findViewById(rowId1).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId1).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId1).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId2) != null) {
            content.findViewById(rowId2).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId2).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId2).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId3) != null) {
            content.findViewById(rowId3).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId3).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId3).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId4) != null) {
            content.findViewById(rowId4).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId4).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId4).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId5) != null) {
            content.findViewById(rowId5).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId5).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId5).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId6) != null) {
            content.findViewById(rowId6).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId6).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId6).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId7) != null) {
            content.findViewById(rowId7).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId7).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId7).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId8) != null) {
            content.findViewById(rowId8).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId8).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId8).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId9) != null) {
            content.findViewById(rowId9).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId9).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId9).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId10) != null) {
            content.findViewById(rowId10).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId10).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId10).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
        if (content.findViewById(rowId11) != null) {
            content.findViewById(rowId11).findViewById(AppResources.IdRes.seekBarTool).setEnabled(show);
            content.findViewById(rowId11).findViewById(AppResources.IdRes.buttonReset).setEnabled(show);
            content.findViewById(rowId11).findViewById(AppResources.IdRes.buttonTool).setEnabled(show);
        }
    }

    /**
     * Measures from the toggle frame's vertical centre, getY plus half its height. Within
     * edgeMargin of the top the panel moves to y 0, within edgeMargin of the bottom its bottom is
     * aligned with the parent's, and otherwise it keeps its y and is marked free. Example:
     * edgeMargin 48, getY 10 and a toggle height of 60 give a centre of 40, which is under 48, so
     * the panel snaps to the top.
     */
    private void snapVertically(int topFrame_height) {
        if(ToolPanel.this.getY() + (toggleFrame.getHeight() / 2) < edgeMargin) {
            ToolPanel.this.setY(0);
            verticalAttach = VerticalAttach.ATTACH_UP;
        } else if(topFrame_height - (ToolPanel.this.getY() + (toggleFrame.getHeight() / 2)) < edgeMargin) {
            ToolPanel.this.setY(topFrame_height - ToolPanel.this.getHeight());
            verticalAttach = VerticalAttach.ATTACH_DOWN;
        } else
            verticalAttach = VerticalAttach.MOVE_Y;
    }

    /**
     * Parent width and height stay 0 when there is no parent.
     */
    public void snapToEdges() {
        int topFrame_widht =0;
        int topFrame_height =0;
        if (getParent()!= null) {
            topFrame_widht = ((ViewGroup) getParent()).getWidth();
            topFrame_height = ((ViewGroup) getParent()).getHeight();
        }

        // The toggle frame's horizontal centre is within edgeMargin of the parent's right side. x
        // is set slideOffset past flush, because open, when it runs from the closed state,
        // subtracts slideOffset for a right attachment and so leaves the open panel flush with the
        // right edge.
        if(topFrame_widht - (ToolPanel.this.getX() + (toggleFrame.getWidth() / 2)) < edgeMargin) {
            if (horizontalAttach != HorizontalAttach.ATTACH_RIGHT)
                ToolPanel.this.setHorizontalAttach(HorizontalAttach.ATTACH_RIGHT);
            ToolPanel.this.setX(topFrame_widht - ToolPanel.this.getWidth() + slideOffset);
            ToolPanel.this.snapVertically(topFrame_height);
            ToolPanel.this.open();
        } else if(ToolPanel.this.getX() + (toggleFrame.getWidth() / 2) < edgeMargin) {
            if (horizontalAttach != HorizontalAttach.ATTACH_LEFT)
                ToolPanel.this.setHorizontalAttach(HorizontalAttach.ATTACH_LEFT);
            ToolPanel.this.setX(0);
            ToolPanel.this.snapVertically(topFrame_height);
            ToolPanel.this.open();
        } else {
            ToolPanel.this.snapVertically(topFrame_height);
            if (horizontalAttach != HorizontalAttach.MOVE_X)
                ToolPanel.this.setHorizontalAttach(HorizontalAttach.MOVE_X);
        }
    }

}
