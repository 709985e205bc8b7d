/*
 * Places the coach mark inside the anchor's area by scaling fractional bounds from the builder by
 * the anchor's measured size. Adjustment and the popup itself are left to subclasses.
 */
package com.sollenia.quotes.ui.coachMarks;

import android.app.Activity;
import android.view.View;

/**
 * {@link CoachMark} placed relative to the anchor view's position and size.
 */
public abstract class InternallyAnchoredCoachMark extends CoachMark {
    /**
     * Fractions of the anchor's size; the builder default (0, 0, 1, 1) covers the whole anchor.
     */
    private final PopupBounds<Float> relativeBounds;

    InternallyAnchoredCoachMark(InternallyAnchoredCoachMarkBuilder builder) {
        super(builder);
        this.relativeBounds = builder.bounds;
    }

    @Override
    protected PopupBounds<Integer> measurePosition() {
        int[] anchorPosition = new int[2];
        int[] referencePosition = new int[2];
        anchorView.getLocationOnScreen(anchorPosition);
        View rootView = parentView.getRootView();
        // Only the vertical position is shifted to the root's origin when the parent is not the
        // root view.
        if (rootView != parentView) {
            rootView.getLocationOnScreen(referencePosition);
            anchorPosition[1] -= referencePosition[1];
        }

        // Example: an anchor at (50, 200) sized 100x40 with bounds (0.5, 0, 0.5, 1) gives x 100, y
        // 200, width 50 and height 40.
        int width = (int) (anchorView.getMeasuredWidth() * relativeBounds.width);
        int height = (int) (anchorView.getMeasuredHeight() * relativeBounds.height);
        // Products are computed in float and truncated to int.
        int x = (int) (anchorPosition[0] + relativeBounds.x * anchorView.getMeasuredWidth());
        int y = (int) (anchorPosition[1] + relativeBounds.y * anchorView.getMeasuredHeight());
        return new PopupBounds<>(x, y, width, height);
    }

    public abstract static class InternallyAnchoredCoachMarkBuilder extends CoachMarkBuilder {
        PopupBounds<Float> bounds = new PopupBounds<>(0f, 0f, 1f, 1f);

        /**
         * Creates builder for specified text content.
         */
        InternallyAnchoredCoachMarkBuilder(String tag,
                                           Activity activity,
                                           View containerView,
                                           int anchorId,
                                           String contentText) {
            super(tag, activity, containerView, anchorId, contentText);
        }
    }
}
