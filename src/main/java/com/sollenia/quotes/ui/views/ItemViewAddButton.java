/*
 * Builds an "add" list row entirely in code. The row is one TextView showing the list_add_button
 * label at 20 sp, with an accent-tinted 40 dp plus icon on its left, over the theme's selectable
 * item background. getText and setText read and replace that label.
 */
package com.sollenia.quotes.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sollenia.quotes.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class ItemViewAddButton extends FrameLayout {

    private final int dpToPx(int dp) {

        Context context = getContext();
        // Rounds to the nearest pixel, e.g. 40 dp at density 1.5 gives 60 px.
        return MathKt.roundToInt(dp * context.getResources().getDisplayMetrics().density);

    }

    private final TextView textView;
    private final int iconSize;

    public final CharSequence getText() {
        return this.textView.getText();
    }

    public final void setText(CharSequence charSequence) {
        this.textView.setText(charSequence);
    }

    public ItemViewAddButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.iconSize = this.dpToPx(40);
        this.setClickable(true);
        TypedValue typedValue = new TypedValue();
        // Resolving with resolveRefs true leaves the drawable's resource id in typedValue, giving
        // the row the theme's pressed feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        this.setBackgroundResource(typedValue.resourceId);
        int constPadding = this.dpToPx(16);
        TextView newTextView = new TextView(context);
        newTextView.setTextColor(ContextCompat.getColor(context, R.color.textPrimary));
        newTextView.setText(context.getString(R.string.list_add_button));
        // setTextSize with a bare float uses sp units, so the label scales with the user's font
        // size.
        newTextView.setTextSize(20.0F);
        // Full width and 80 dp tall.
        LayoutParams newLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, this.dpToPx(80));
        newLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        // These 16 dp side margins use the same value that later separates the icon from the text.
        newLayoutParams.setMargins(constPadding, 0, constPadding, 0);
        newTextView.setLayoutParams(newLayoutParams);
        Drawable iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_24dp);
        Intrinsics.checkNotNull(iconDrawable);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // mutate gives this drawable its own state so the tint does not spread to other users
            // of the same resource.
            iconDrawable.mutate();
            DrawableCompat.setTint(DrawableCompat.wrap(iconDrawable), ContextCompat.getColor(context, R.color.accent));
        }

        DrawableCompat.setTint(iconDrawable, ContextCompat.getColor(context, R.color.accent));
        // setCompoundDrawables draws with the bounds as set, and a freshly loaded drawable has
        // empty bounds, so this gives the icon its 40 dp square.
        iconDrawable.setBounds(0, 0, this.iconSize, this.iconSize);
        newTextView.setGravity(Gravity.CENTER_VERTICAL);
        newTextView.setCompoundDrawables(iconDrawable, null, null, null);
        newTextView.setCompoundDrawablePadding(constPadding);
        this.textView = newTextView;
        this.addView(textView);
    }

    public ItemViewAddButton(Context context) {
        // attrs omitted: null is passed instead.
        this(context, null);
    }

}
