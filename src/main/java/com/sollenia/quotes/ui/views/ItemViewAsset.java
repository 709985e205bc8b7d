/*
 * Shows one Currency as a list row. The constructor inflates list_item_asset, and the child views
 * are found lazily the first time bind touches them. bind writes the currency's name, code and
 * icon, greys text and icon when the row is selected, and remembers the code for getCode. An
 * action button and divider are set up only when drawableActionButton is set, using the listener
 * and divider flag stored at that moment, so callers set those before calling bind.
 */
package com.sollenia.quotes.ui.views;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sollenia.quotes.R;
import com.sollenia.quotes.source.Currency;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Lazy;

public final class ItemViewAsset extends FrameLayout {
    /**
     * These Lazy lookups are created with the fields, before the constructor inflates the layout,
     * but they only search the children on first getValue, which comes after inflation.
     */
    @NotNull
    private final Lazy groupImageView = ViewFindersKt.lazyChildView(this, R.id.assetImageView);
    @NotNull
    private final Lazy titleTextView = ViewFindersKt.lazyChildView(this, R.id.titleTextView);
    @NotNull
    private final Lazy codeTextView = ViewFindersKt.lazyChildView(this, R.id.codeTextView);
    @NotNull
    private final Lazy actionButton = ViewFindersKt.lazyChildView(this, R.id.actionButton);
    @NotNull
    private final Lazy dividerView = ViewFindersKt.lazyChildView(this, R.id.dividerView);

    public ItemViewAsset(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.list_item_asset, this, true);
        // The row fills its parent's width and wraps its height.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ItemViewAsset(Context context) {
        // attrs omitted: null is passed instead.
        this(context, null);
    }

    public final void bind(@NotNull Currency currency) {
        // selected defaults to false.
        bind(currency, false);
    }

    @NotNull
    private final TextView getTitleTextView() {
        return (TextView) this.titleTextView.getValue();
    }

    @NotNull
    private final TextView getCodeTextView() {
        return (TextView) this.codeTextView.getValue();
    }

    @NotNull
    private final ImageView getGroupImageView() {
        return (ImageView) this.groupImageView.getValue();
    }

    @NotNull
    private final ImageButton getActionButton() {
        return (ImageButton) this.actionButton.getValue();
    }

    private final View getDividerView() {
        return (View) this.dividerView.getValue();
    }

    @Nullable
    private String code;
    @Nullable
    private View.OnClickListener actionButtonClickListener;
    @Nullable
    private Integer drawableActionButton;
    private boolean dividerVisible;

    public final void setCode(@Nullable String code) {
        this.code = code;
    }


    @Nullable
    public final Integer getDrawableActionButton() {
        return this.drawableActionButton;
    }

    public final void setDrawableActionButton(@Nullable Integer drawableActionButton) {
        this.drawableActionButton = drawableActionButton;
    }

    public final void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    public final void bind(@NotNull Currency currency, boolean selected) {

        // Overwrites any value given through setCode.
        this.code = currency.getCode();
        // Selected rows use textSecondary2 for both texts; unselected rows use textPrimary for the
        // title and textSecondary for the code.
        int titleColorRes = selected  ? R.color.textSecondary2 : R.color.textPrimary;
        int codeColorRes = selected   ? R.color.textSecondary2 :  R.color.textSecondary;
        ColorFilter cf = null;
        if (selected) {
            // MULTIPLY tints the icon toward textSecondary2. When the row is not selected, cf
            // stays null, clearing a filter left by an earlier bind.
            cf = new PorterDuffColorFilter(ContextCompat.getColor(this.getContext(), R.color.textSecondary2), PorterDuff.Mode.MULTIPLY);
        }

        TextView titleView = this.getTitleTextView();
        titleView.setTextColor(ContextCompat.getColor(titleView.getContext(), titleColorRes));
        titleView.setText(currency.getNameRes());
        TextView codeView = this.getCodeTextView();
        codeView.setTextColor(ContextCompat.getColor(codeView.getContext(), codeColorRes));
        codeView.setText(currency.getCode());
        ImageView _groupImageView = this.getGroupImageView();
        Integer imageResId = currency.getIcon();
        // Currencies without an icon fall back to asset_no_icon.
        _groupImageView.setImageResource(imageResId != null ? imageResId.intValue() : R.drawable.asset_no_icon);
        _groupImageView.setColorFilter(cf);
        // Selected rows are made non-clickable; each bind sets this again, so a row becomes
        // clickable when bound unselected.
        this.setClickable(!selected);
        // With no action drawable set, the button and divider are left as they are.
        if (this.drawableActionButton != null) {
            ImageButton button = this.getActionButton();
            button.setVisibility(View.VISIBLE);
            Integer drawableRes = this.drawableActionButton;
            button.setImageResource(drawableRes.intValue());
            // A null listener here removes any earlier click listener from the button.
            button.setOnClickListener(this.actionButtonClickListener);
            // INVISIBLE rather than GONE keeps the divider's space, so rows line up whether or not
            // it shows.
            this.getDividerView().setVisibility(this.dividerVisible ? View.VISIBLE : View.INVISIBLE);
        }

    }


    @Nullable
    public final View.OnClickListener getActionButtonClickListener() {
        return this.actionButtonClickListener;
    }

    public final void setActionButtonClickListener(@Nullable View.OnClickListener listener) {
        this.actionButtonClickListener = listener;
    }

    @Nullable
    public final String getCode() {
        return this.code;
    }
}
