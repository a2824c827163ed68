package com.obvotra.components.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.obvotra.components.utils.AppUtils;

/**
 * Behavior that moves a FloatingActionsMenu according to a LinearLayout it depends on
 */
public class FloatingActionButtonBehavior extends CoordinatorLayout.Behavior {

    /**
     * Every LinearLayout sibling counts as a dependency. The child must be a FloatingActionsMenu,
     * or the cast throws.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isPanelDependency(parent, (FloatingActionsMenu) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateTranslation(parent, (FloatingActionsMenu) child, dependency);
    }

    public FloatingActionButtonBehavior(Context context, AttributeSet attrs) {}

    // The menu depends on any LinearLayout
    public boolean isPanelDependency(CoordinatorLayout parent, FloatingActionsMenu child,
                                     View dependency) {
        return dependency instanceof LinearLayout;
    }

    /**
     * Moves the menu up by the dependency's height when the dependency
     * reaches past the menu's left edge, otherwise moves it back
     * towards its original position, never below it.
     */
    public boolean updateTranslation(CoordinatorLayout parent, FloatingActionsMenu child, View dependency) {
        AppUtils.logDebug("FloatingActionButtonBehavior", "panel_right: " + dependency.getRight() +
                ", child.getLeft(): " + child.getLeft());
        // The dependency reaches past the menu's left edge.
        if (dependency.getRight() > child.getLeft()) {
             // Math.min(0, …) means the menu only ever moves up. For example, height 200 and
             // translationY 0 give -200. Sliding the dependency down by 150 gives -50.
             float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            child.setTranslationY(translationY);
        } else {
            // For example, height 200 and translationY -300 give -100. Any positive result is
            // clamped to 0.
            float translationY = Math.min(0, dependency.getTranslationY() + dependency.getHeight());
            child.setTranslationY(translationY);
        }
        return true;
    }
}
