/*
 * Shows a message bar with an undo button for a limited time and reports an undo through the
 * listener. show stores the token and message, makes the bar visible and posts hideRunnable on the
 * bar view. Any later show, hide or button press first removes that pending runnable and cancels
 * the running fade. The token and message are non-null only while the bar is meant to be up, and
 * saveState and restoreState rely on this to bring the bar back after a recreation.
 */
package com.obvotra.components.dialogs;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

/**
 * A bar at the bottom of the screen that offers to undo the last action for a few seconds: its
 * button hands the action's token back to the listener and hides the bar.
 */
public class UndoBar {

    public interface OnActionListener {
        /**
         * Receives the token given to the show call that put the bar up, which is null if show was
         * given null.
         */
        void onUndo(Parcelable token);
    }

    /** How long the bar stays up when nothing is pressed. */
    private static final int HIDE_DELAY = 5000;
    /**
     * Length of both the fade-in and the fade-out, in milliseconds.
     */
    private static final int FADE_DURATION = 250;

    private final View barView;
    private final TextView messageView;
    private final OnActionListener listener;

    private Parcelable undoToken;
    private CharSequence undoMessage;

    /**
     * Fades the bar out when HIDE_DELAY passes with no other call; show reposts it, so each new
     * message gets the full delay.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setHidden(false);
        }
    };

    public UndoBar(View bar, View button, View message, OnActionListener listener) {
        this.barView = bar;
        this.messageView = (TextView) message;
        this.listener = listener;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read before setHidden, because setHidden clears undoToken.
                Parcelable token = undoToken;
                setHidden(false);
                UndoBar.this.listener.onUndo(token);
            }
        });
        // The bar starts fully transparent and GONE, with no pending token.
        setHidden(true);
    }

    /** Shows the message, replacing any earlier one, and hides it again after a few seconds. */
    public void show(boolean immediate, CharSequence message, Parcelable token) {
        undoToken = token;
        undoMessage = message;
        messageView.setText(message);
        // Removing first keeps only one pending hide, so a second show within 5000 ms restarts the
        // count instead of letting the first timer cut it short.
        barView.removeCallbacks(hideRunnable);
        barView.postDelayed(hideRunnable, HIDE_DELAY);
        // Cancels a running fade-out, whose end action runs only when the animation ends normally,
        // so the bar is not set GONE after being shown again.
        barView.animate().cancel();
        barView.setVisibility(View.VISIBLE);
        if (immediate) {
            barView.setAlpha(1);
        } else {
            // Clears any listener an earlier animation left on the view's shared animator.
            barView.animate().alpha(1).setDuration(FADE_DURATION).setListener(null);
        }
    }

    /** Hides the bar, at once or fading out, and forgets the pending undo. */
    public void setHidden(boolean immediate) {
        barView.removeCallbacks(hideRunnable);
        barView.animate().cancel();
        undoToken = null;
        undoMessage = null;
        if (immediate) {
            barView.setAlpha(0);
            barView.setVisibility(View.GONE);
        } else {
            barView.animate().alpha(0).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    barView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void saveState(Bundle outState) {
        // Both values are null while the bar is hidden, and restoreState uses that to tell that
        // nothing was on show.
        outState.putCharSequence("undo_message", undoMessage);
        outState.putParcelable("undo_token", undoToken);
    }

    /** Shows the bar again if it was up when the state was saved. */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getCharSequence("undo_message") != null) {
            // The bar comes back without a fade and with a fresh 5000 ms timer, not the time that
            // was left.
            show(true, savedInstanceState.getCharSequence("undo_message"),
                    savedInstanceState.getParcelable("undo_token"));
        }
    }
}
