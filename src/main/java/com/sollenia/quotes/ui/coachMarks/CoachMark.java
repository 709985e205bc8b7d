/*
 * Shows a one-time popup hint tied to a view inside a container and records its tag once the user
 * dismisses it. show skips tags already stored in the install info, sets up an optional timeout,
 * and then, directly or after a delay, finds the anchor and asks subclasses for its bounds. It
 * shows the popup and installs pre-draw and detach listeners. The pre-draw listener repositions
 * the popup each frame, or dismisses it when the anchor is no longer shown. dismiss removes these
 * listeners, pending callbacks and the lifecycle observer, and only a dismissal with unexpectedly
 * false saves the tag. The lifecycle's ON_DESTROY also calls dismiss(true).
 */
package com.sollenia.quotes.ui.coachMarks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.sollenia.quotes.App;
import com.sollenia.quotes.AppState;
import com.sollenia.quotes.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Subclasses supply the content wrapper, the popup, the raw bounds and their adjustment; this
 * class drives when they are called.
 */
public abstract class CoachMark implements LifecycleObserver {
    private final View containerView;
    private final int anchorId;
    /**
     * anchorView is null until the show runnable looks it up; parentView defaults to the anchor
     * when the builder gives none.
     */
    View anchorView, parentView;
    final Context context;
    private final PopupWindow popup;
    private final Handler handler;
    private Runnable timeoutRunnable;
    private Runnable showRunnable;

    private final DismissListener dismissListener;
    private final ShowListener showListener;
    private final TimeoutListener timeoutListener;
    private String tag;

    /**
     * Gap already converted from dp to pixels.
     */
    final int gapPx;

    private final long timeoutMillis;
    private final boolean dismissOnDetach;
    /**
     * Window-visible frame captured at show time for subclasses to position against.
     */
    Rect visibleFrame;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener;
    private final View.OnAttachStateChangeListener attachListener;

    CoachMark(CoachMarkBuilder builder) {
        this.tag = builder.tag;
        this.lifecycle = builder.lifecycle;
        this.context = builder.context;
        this.anchorView = null;
        this.parentView = builder.parentView;
        this.anchorId = builder.anchorId;
        // The builder stores the container in its anchorView field; the real anchor is found later
        // by anchorId.
        this.containerView = builder.anchorView;
        this.timeoutMillis = builder.timeoutMillis;
        this.dismissListener = builder.dismissListener;
        this.showListener = builder.showListener;
        this.timeoutListener = builder.timeoutListener;
        // Converts the builder's dp gap to pixels, e.g. 8 dp at density 2.0 gives 16 px.
        this.gapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) builder.gapPx, context.getResources().getDisplayMetrics());
        this.dismissOnDetach = builder.dismissOnDetach;
        handler = new Handler();
        // createContent and createPopup are subclass methods called from this constructor.
        popup = createPopup(createContent(builder.contentView));
        popup.setAnimationStyle(builder.styleRes);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        preDrawListener = new PreDrawListener();
        attachListener = new AttachStateListener();
        // Registered at construction, so ON_DESTROY reaches onDestroy even if show is never
        // called.
        lifecycle.addObserver(this);
    }

    private static Rect getVisibleFrame(View view) {
        Rect visibleFrame = new Rect();
        view.getWindowVisibleDisplayFrame(visibleFrame);
        return visibleFrame;
    }

    /**
     * Edit callback for the install info that appends this tag to the dismissed list if it is not
     * there yet; it returns null in place of Unit.
     */
    private Function1<AppState, Unit> addToViewedList = new Function1<AppState, Unit>() {
        @Override
        public Unit invoke(AppState state) {
            List<String> ids = state.getCoachMarkDismissedIds();
            if (!ids.contains(tag)) {
                ids.add(tag);
                state.setCoachMarkDismissedIds(ids);
            }
            return null;
        }
    };

    private final Lifecycle lifecycle;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        dismiss(true);
    }

    protected abstract View createContent(View customContentView);

    protected abstract PopupWindow createPopup(View contentView);

    /**
     * With unexpectedly true (timeout, detach, destroy), the hint is closed without saving its
     * tag, so show will display it again next time.
     */
    public void dismiss(boolean unexpectedly) {
        // Listeners exist only after the show runnable has run and set anchorView.
        if (anchorView != null) {
            anchorView.destroyDrawingCache();
            anchorView.removeOnAttachStateChangeListener(attachListener);
            anchorView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        handler.removeCallbacks(showRunnable);
        handler.removeCallbacks(timeoutRunnable);
        // Stops ON_DESTROY from calling dismiss again once it has run.
        lifecycle.removeObserver(this);
        popup.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        if (!unexpectedly) {
            ((App) context.getApplicationContext())
                    .getInstallInfo()
                    .edit(addToViewedList);
        }
    }

    /**
     * Returns the raw popup bounds; it runs on every pre-draw as well as at show time.
     */
    protected abstract PopupBounds<Integer> measurePosition();

    View getContentView() {
        return popup.getContentView();
    }

    /**
     * Adjusts the raw bounds; the popup is placed at and sized to the result.
     */
    protected abstract PopupBounds<Integer> adjustPosition(PopupBounds<Integer> originalBounds);

    public void show(long delay) {
        // A tag found among the dismissed ids means the user already closed this hint, and nothing
        // is scheduled.
        if (((App) context.getApplicationContext())
                .getInstallInfo()
                .getCoachMarkDismissedIds()
                .contains(tag)) {
            return; // Already seen this message
        }

        // A timeout of 0 or less disables auto-dismissal; the builder default is 10 seconds.
        if (timeoutMillis > 0) {
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // Acts only while the popup is showing, so a timeout that fires after the hint
                    // closed does nothing.
                    if (popup.isShowing()) {
                        if (timeoutListener != null) {
                            timeoutListener.onTimeout();
                        }
                        // Any IllegalArgumentException from this timeout dismissal is swallowed so
                        // the posted callback doesn't propagate it.
                        try {
                            dismiss(true);
                        } catch (IllegalArgumentException e) {
                            // ignored
                        }
                    }
                }
            };
            // Posted on the content view, so the timeout counts from the show call, including any
            // show delay.
            getContentView().postDelayed(timeoutRunnable, timeoutMillis);
        }

        showRunnable = new Runnable() {
            @Override
            public void run() {
                // The anchor is looked up only when the runnable runs, so a delay gives the
                // container time to create it.
                anchorView = containerView.findViewById(anchorId);
                if (parentView == null) {
                    parentView = anchorView;
                }
                // Needs the anchor to exist and be attached at this moment.
                visibleFrame = getVisibleFrame(anchorView);
                PopupBounds<Integer> position = measurePosition();
                PopupBounds<Integer> gravitationPosition = adjustPosition(position);
                updatePosition(gravitationPosition, position);
                // Only the width is set before showing; the update below then applies position,
                // width and height.
                popup.setWidth(gravitationPosition.width);
                popup.showAtLocation(parentView,
                                     Gravity.NO_GRAVITY,
                                     gravitationPosition.x,
                                     gravitationPosition.y);
                popup.update(gravitationPosition.x,
                             gravitationPosition.y,
                             gravitationPosition.width,
                             gravitationPosition.height);
                // From here on, every pre-draw of the anchor's tree repositions the popup.
                anchorView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                if (showListener != null) {
                    showListener.onShow();
                }
                anchorView.addOnAttachStateChangeListener(attachListener);
            }
        };
        // With no delay the popup is shown synchronously inside this call.
        if (delay > 0) {
            handler.postDelayed(showRunnable, delay);
        } else {
            showRunnable.run();
        }
    }

    /**
     * Receives both the adjusted and the raw bounds before the popup is moved.
     */
    protected abstract void updatePosition(PopupBounds<Integer> adjustedPosition,
                                           PopupBounds<Integer> originalPosition);

    /**
     * Collects options for a coach mark; subclasses implement build.
     */
    public abstract static class CoachMarkBuilder {
        protected Context context;
        protected View contentView;
        protected Lifecycle lifecycle;
        long timeoutMillis = 10 * 1000;
        protected int gapPx = 0;
        DismissListener dismissListener;
        ShowListener showListener;
        TimeoutListener timeoutListener;
        String tag;
        View parentView;
        int anchorId;
        View anchorView;
        /**
         * Default popup animation style; a zero timeout disables auto-dismissal.
         */
        int styleRes = R.style.CoachMarkAnimation;
        boolean dismissOnDetach = true;

        /**
         * Creates builder for specified custom content view.
         *
         * @param activity      anchor view's activity
         * @param containerView view that contains the anchor view
         * @param anchorId      ID of the anchor view
         * @param contentView   the content view
         */
        CoachMarkBuilder(String tag, Activity activity, View containerView, int anchorId, View contentView) {
            // The activity must implement LifecycleOwner or this cast throws ClassCastException.
            this.lifecycle = ((LifecycleOwner) activity).getLifecycle();
            this.context = activity;
            this.anchorView = containerView;
            this.anchorId = anchorId;
            this.contentView = contentView;
            this.tag = tag;
        }

        /**
         * Creates builder for specified text content.
         *
         * @see #CoachMarkBuilder(String, Activity, View, int, View)
         */
        CoachMarkBuilder(String tag, Activity activity, View containerView, int anchorId, String contentText) {
            // Wraps the text in a white, centered TextView with 18sp text and passes it as the
            // content view.
            this(tag,
                 activity,
                 containerView,
                 anchorId,
                 new TextView(activity));
            ((TextView) contentView).setTextColor(Color.WHITE);
            ((TextView) contentView).setGravity(Gravity.CENTER);
            ((TextView) contentView).setText(contentText);
            ((TextView) contentView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        /**
         * Creates a new {@link CoachMark}.
         *
         * @return a new {@link CoachMark}
         */
        public abstract CoachMark build();

        /**
         * Sets whether the coach mark should be automatically dismissed when the anchor detaches
         * from the view hierarchy (e.g. when some element is removed).
         *
         * @param dismissOnDetach <code>true</code> to enable this behaviour, <code>false</code>
         *                        to disable
         * @return this builder, for chaining calls.
         */
        public CoachMarkBuilder setDismissOnDetach(boolean dismissOnDetach) {
            this.dismissOnDetach = dismissOnDetach;
            return this;
        }

        /**
         * Sets timeout. Default timeout is 10 seconds. Set this to
         * zero to cancel timeout.
         *
         * @param timeoutMillis timeout value
         * @return this builder, for chaining calls.
         */
        public CoachMarkBuilder setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }
    }

    /**
     * Data class that contains bounds for the popup view (location and size).
     * <p>Coordinate system:
     * <pre>OXY with top left corner at (0, 0)</pre>
     *
     * @param <T> type to store coordinates
     */
    public static class PopupBounds<T extends Number> {
        /**
         * width and height are public while x and y stay package-private.
         */
        public final T width, height;
        final T x, y;

        PopupBounds(T x, T y, T width, T height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Truncates x and y to int.
         */
        Point toPoint() {
            return new Point(x.intValue(), y.intValue());
        }
    }

    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // If the anchor is still shown, move the popup to the new anchor location.
            // Otherwise dismiss it if dismissing on detach is enabled.
            if (anchorView != null && anchorView.isShown()) {
                // Recomputes the same raw and adjusted bounds as show, so the popup follows the
                // anchor when it moves or resizes.
                PopupBounds<Integer> position = measurePosition();
                PopupBounds<Integer> gravitationPosition = adjustPosition(position);
                updatePosition(gravitationPosition, position);
                popup.update(gravitationPosition.x,
                             gravitationPosition.y,
                             gravitationPosition.width,
                             gravitationPosition.height);
            } else {
                if (dismissOnDetach) dismiss(true);
            }
            // Returning true lets the current frame draw.
            return true;
        }
    }

    /**
     * Closing the hint by touch counts as an intended dismissal, so its tag is saved.
     */
    protected class TouchDismissListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Consuming ACTION_DOWN is what makes the matching ACTION_UP reach this listener.
                case MotionEvent.ACTION_DOWN:
                    return true; // consume all events
                case MotionEvent.ACTION_UP:
                    dismiss(false);
                    return true; // consume all events
            }
            // Other actions such as move or cancel are not consumed.
            return false;
        }
    }

    /**
     * Detach of the anchor dismisses the hint when dismissOnDetach is set; attach is ignored.
     */
    protected class AttachStateListener implements View.OnAttachStateChangeListener {

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (dismissOnDetach) dismiss(true);
        }

        @Override
        public void onViewAttachedToWindow(View v) {

        }
    }

    public interface TimeoutListener {
        void onTimeout();
    }

    public interface ShowListener {
        void onShow();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
