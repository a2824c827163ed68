/*
 * Snaps any angle, whether negative or beyond a full turn, to 0, 90, 180 or 270.
 */
package com.obvotra.cropactivity.crop;

/**
 * Rotation angles as quarter turns.
 */
public class RotationUtil {

    /** The angle rounded to the nearest quarter turn, as 0, 90, 180 or 270. */
    public static int constrainedRotation(float rotation) {
        int quarter = Math.round(rotation / 90f) % 4;
        // Java's % keeps the sign of the dividend, so -90 gives -1, which is lifted to 3, that is
        // 270.
        if (quarter < 0) quarter += 4;
        return quarter * 90;
    }
}
