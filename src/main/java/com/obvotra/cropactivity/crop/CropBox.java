/*
 * Copies the photo and crop rectangles, both in image coordinates, and edits the crop in two ways.
 * A touch first picks edges with selectEdgesAt or selectEdges, and each drag step then calls
 * moveSelection with its delta, so a drag must be preceded by a selection. scaleCrop instead
 * resizes the whole crop about its centre. selectedEdges is the state these calls share, and
 * minSide and touchTolerance set the limits they apply.
 */
package com.obvotra.cropactivity.crop;

import android.graphics.RectF;

/**
 * The crop rectangle inside the photo, in image coordinates, with the edges that a touch has
 * selected. Edges are bits: LEFT 1, TOP 2, RIGHT 4, BOTTOM 8; BLOCK 16 moves the whole box. Moves
 * keep the crop inside the photo and each side at least the minimum side long.
 */
public class CropBox {

    /**
     * Each edge is a single bit, so a corner is the OR of two edges, for example MOVE_LEFT |
     * MOVE_TOP = 3; selectEdges never lets MOVE_BLOCK combine with an edge.
     */
    public static final int MOVE_NONE = 0;
    public static final int MOVE_LEFT = 1;
    public static final int MOVE_TOP = 2;
    public static final int MOVE_RIGHT = 4;
    public static final int MOVE_BOTTOM = 8;
    public static final int MOVE_BLOCK = 16;

    private final RectF image;
    private final RectF crop;
    private int selectedEdges = MOVE_NONE;
    /**
     * The shortest side, in image units, that moveSelection and scaleCrop try to keep.
     */
    private float minSide = 20;
    /**
     * How far from an edge, in image units, a touch still selects that edge.
     */
    private float touchTolerance = 45;

    /**
     * The rotation is the view's business (its matrices map touches into image coordinates), so
     * the box itself works unrotated.
     */
    public CropBox(RectF image, RectF crop, int rotation) {
        // Both rectangles are copied, so later changes to the caller's objects don't affect the
        // box; the getters hand out copies as well.
        this.image = new RectF(image);
        this.crop = new RectF(crop);
    }

    public RectF getCrop() {
        return new RectF(crop);
    }

    public RectF getPhoto() {
        return new RectF(image);
    }

    /**
     * Writes into out instead of allocating a new RectF, as getCrop does.
     */
    public void getCropBounds(RectF out) {
        out.set(crop);
    }

    public void setMinimumSide(float side) {
        minSide = side;
    }

    public void setTouchTolerance(float tolerance) {
        touchTolerance = tolerance;
    }

    public int getSelectedEdges() {
        return selectedEdges;
    }

    /** The box keeps no fixed aspect ratio, so its handles sit on the edges. */
    public boolean getHandleMode() {
        return false;
    }

    /**
     * Selects the edges within the touch tolerance of (x, y), the nearer one of each pair. False,
     * and the selection unchanged, when no edge is that near.
     */
    public boolean selectEdgesAt(float x, float y) {
        int edges = MOVE_NONE;
        // Left and right are tested only inside a band around the crop's vertical span. The nearer
        // edge wins, and a tie goes to left: with a crop from 100 to 300, tolerance 45 and x =
        // 130, the distances are 30 and 170, so MOVE_LEFT is chosen.
        if (y >= crop.top - touchTolerance && y <= crop.bottom + touchTolerance) {
            float left = Math.abs(x - crop.left);
            float right = Math.abs(x - crop.right);
            if (Math.min(left, right) <= touchTolerance) edges |= left <= right ? MOVE_LEFT : MOVE_RIGHT;
        }
        if (x >= crop.left - touchTolerance && x <= crop.right + touchTolerance) {
            float top = Math.abs(y - crop.top);
            float bottom = Math.abs(y - crop.bottom);
            // Both pairs can match at once, which selects a corner such as MOVE_RIGHT |
            // MOVE_BOTTOM = 12.
            if (Math.min(top, bottom) <= touchTolerance) edges |= top <= bottom ? MOVE_TOP : MOVE_BOTTOM;
        }
        // A touch far from every edge selects nothing and returns false; this method never
        // produces MOVE_BLOCK.
        return edges != MOVE_NONE && selectEdges(edges);
    }

    /**
     * Selects the given edges: none, the block, or edges of which no two are opposite.
     */
    public boolean selectEdges(int edges) {
        // Accepts 0, 16, or any mix of bits 1 to 8 that doesn't hold both edges of a pair: 3
        // passes, while 5 (left and right) and 17 (block and left) fail and leave the selection as
        // it was.
        boolean valid = edges == MOVE_NONE || edges == MOVE_BLOCK
                || ((edges & ~15) == 0
                && (edges & (MOVE_LEFT | MOVE_RIGHT)) != (MOVE_LEFT | MOVE_RIGHT)
                && (edges & (MOVE_TOP | MOVE_BOTTOM)) != (MOVE_TOP | MOVE_BOTTOM));
        if (valid) selectedEdges = edges;
        return valid;
    }

    /** Moves the selected edges, or the whole box, by (dx, dy). */
    public void moveSelection(float dx, float dy) {
        // The whole box moves: each delta is clamped to the room between crop and photo, so the
        // box stops at the photo's edge with its size kept. With crop.left 10 and image.left 0, a
        // dx of -25 becomes -10.
        if (selectedEdges == MOVE_BLOCK) {
            dx = clamp(dx, image.left - crop.left, image.right - crop.right);
            dy = clamp(dy, image.top - crop.top, image.bottom - crop.bottom);
            crop.offset(dx, dy);
            return;
        }
        // Because clamp lets low win, a left edge pushed against the minimum side still stays on
        // the photo and can leave a side shorter than minSide.
        if ((selectedEdges & MOVE_LEFT) != 0)
            crop.left = clamp(crop.left + dx, image.left, crop.right - minSide);
        // Here the minimum side is the low limit, so when the limits conflict it wins over the
        // photo's right edge.
        if ((selectedEdges & MOVE_RIGHT) != 0)
            crop.right = clamp(crop.right + dx, crop.left + minSide, image.right);
        if ((selectedEdges & MOVE_TOP) != 0)
            crop.top = clamp(crop.top + dy, image.top, crop.bottom - minSide);
        if ((selectedEdges & MOVE_BOTTOM) != 0)
            crop.bottom = clamp(crop.bottom + dy, crop.top + minSide, image.bottom);
    }

    /**
     * Sets the crop to base scaled by factor about its centre, no smaller than the minimum side
     * and no larger than the photo, shifted back inside the photo where it sticks out.
     */
    public void scaleCrop(float factor, RectF base) {
        // With a null base the current crop is scaled, so repeated calls compound; a fixed base
        // makes factor relative to that base.
        RectF from = new RectF(base != null ? base : crop);
        // The lower limit drops to the photo's size when the photo is smaller than minSide, which
        // keeps low at or below high. Example: width 200 times factor 0.05 gives 10, which is
        // raised to 20.
        float w = clamp(from.width() * factor, Math.min(minSide, image.width()), image.width());
        float h = clamp(from.height() * factor, Math.min(minSide, image.height()), image.height());
        crop.set(from.centerX() - w / 2, from.centerY() - h / 2, from.centerX() + w / 2, from.centerY() + h / 2);
        // Each offset is the overshoot on one side minus the overshoot on the other, and since w
        // and h fit the photo at most one side sticks out. With the image spanning 0 to 1000 and
        // the crop 900 to 1100, the shift is 0 - 100 = -100.
        crop.offset(Math.max(0, image.left - crop.left) - Math.max(0, crop.right - image.right),
                Math.max(0, image.top - crop.top) - Math.max(0, crop.bottom - image.bottom));
    }

    /** value limited to [low, high]; low wins when they cross. */
    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(value, high));
    }
}
