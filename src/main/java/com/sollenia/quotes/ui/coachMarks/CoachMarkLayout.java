/*
 * Places a coach-mark popup and its indicator inside a parent and supplies small value helpers for
 * it. The methods share no state and never call one another, so they can be used in any order.
 */
package com.sollenia.quotes.ui.coachMarks;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;

class CoachMarkLayout {

    static int clampOffset(float focusPosition, int parentSize, int indicatorSize, int popupSize, int padding,
                           int minOffset, int maxOffset) {
        // focusPosition scales parentSize: 0.5 of 400 gives 200, and with indicator 20, popup 50
        // and padding 8 the offset is 200 - 10 + 50 - 8 = 232 before clamping.
        int offset = (int) (focusPosition * parentSize) - indicatorSize / 2 + popupSize - padding;
        if (offset < minOffset) {
            return minOffset;
        }
        return offset > maxOffset ? maxOffset : offset;
    }

    static Point anchorPoint(CoachMark.PopupBounds<Integer> focus,
                             int popupWidth,
                             int popupHeight,
                             int parentWidth,
                             int parentHeight,
                             int padding,
                             boolean bottomFirst) {
        // Centres the popup on the focus: focus x 100, width 40 and popup width 100 give (40 -
        // 100) / 2 + 100 = 70.
        int anchorX = (focus.width.intValue() - popupWidth) / 2 + focus.x.intValue();
        int yAbove = focus.y.intValue() - popupHeight;
        int yBottom = focus.y.intValue() + focus.height.intValue();
        // Below the focus when preferred and it fits, or when there is no room above
        int anchorY = yAbove;
        if (bottomFirst ? popupHeight + yBottom <= parentHeight : yAbove < 0) {
            anchorY = yBottom;
        }
        int x;
        if (anchorX < padding) {
            x = padding;
        } else if (anchorX + popupWidth > parentWidth - padding) {
            x = parentWidth - popupWidth - padding;
        } else {
            x = anchorX;
        }
        return new Point(x, anchorY);
    }

    static int triangleWave(int from, int to, int minValue, int delta, float progress) {
        // Uses the distance from the midpoint, doubled, so progress 0 and 1 give from + delta and
        // 0.5 gives from; from 10, delta 20 and progress 0.25 give 20. The min is applied last, so
        // to wins when minValue exceeds it.
        int value = (int) (delta * (Math.abs(0.5 - progress) * 2.0)) + from;
        return Math.min(Math.max(value, minValue), to);
    }

    static int getColorCompat(Context context, int color) {
        // Context.getColor exists only from API 23, so older versions use the Resources lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(color);
        }
        return context.getResources().getColor(color);
    }
}
