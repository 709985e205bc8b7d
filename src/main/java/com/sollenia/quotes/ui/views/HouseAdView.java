/*
 * Promotes one of three apps in a small card. The constructor inflates the house_ad layout and
 * hides the view. showDelayed posts refreshRunnable, which makes the view visible and fills the
 * card from a fixed list of AppAd entries chosen by the current time. The icon gets rounded
 * corners and, on API 21 and up, a shadow. The install button opens the store page and logs an
 * analytics event, and detaching cancels a show that has not run yet.
 */
package com.sollenia.quotes.ui.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.sollenia.quotes.R;
import com.sollenia.quotes.ui.widgets.ViewFindersKt;
import com.sollenia.quotes.util.analytics.AnalyticsEvents;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class HouseAdView extends FrameLayout {


    /**
     * Converts dp to pixels without rounding, e.g. 8 dp at density 2.75 gives 22.0.
     */
    private final float dpToPx(int dp) {
        Context context = this.getContext();
        return (float) dp * context.getResources().getDisplayMetrics().density;
    }

    // Masks the bitmap of the given resource to a rounded rectangle.
    private final Bitmap roundBitmap(int resId, final float cornerRadius) {
        Bitmap src = BitmapFactory.decodeResource(getContext().getResources(), resId);
        // The output bitmap starts fully transparent, so everything outside the rounded mask stays
        // see-through.
        Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
        // Draws the rounded rectangle as an opaque mask; the paint's default color is opaque
        // black.
        canvas.drawRoundRect(new RectF(rect), cornerRadius, cornerRadius, paint);
        // SRC_IN keeps the source bitmap's pixels only where the mask was drawn, cutting off the
        // corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, rect, rect, paint);
        return dst;
    }

    private final void populateAd() {

        final float cornerRadius = dpToPx(8);
        List ads = CollectionsKt.listOf(new AppAd[]{
                new AppAd(R.string.had_battery_monitor_app_title, 4.2F, R.drawable.had_battery_monitor, "com.sollenia.batmon"),
                new AppAd(R.string.had_widget_calendar_app_title, 4.5F, R.drawable.had_calendar_widget, "com.sollenia.android.calendar"),
                new AppAd(R.string.had_paper_racing_app_title, 4.3F, R.drawable.had_paper_racing, "com.sollenia.android.paperracing")
        });
        // The slot is the number of whole six-hour periods since the Unix epoch, modulo the list
        // size. At 100,000,000 ms the slot is 4, and 4 % 3 = 1 picks the second entry, so devices
        // with correct clocks agree.
        long index = System.currentTimeMillis();
        // The advertised app changes every six hours.
        final AppAd ad = (AppAd) ads.get((int) (index / (6 * 60 * 60 * 1000L)) % ads.size());


        View titleTextView = ViewFindersKt.findChildView(this, R.id.appTitleTextView);
        ((TextView) titleTextView).setText(ad.getTitle());

        View ratingView = ViewFindersKt.findChildView(this, R.id.ratingTextView);
        ((TextView) ratingView).setText(String.valueOf(ad.getRating()));

        View iconImageView = ViewFindersKt.findChildView(this, R.id.appIconImageView);
        Intrinsics.checkNotNull(iconImageView);
        ((ImageView) iconImageView).setImageBitmap(this.roundBitmap(ad.getIcon(), cornerRadius));

        // Outline and elevation APIs exist only from API 21, so older devices show the rounded
        // bitmap without a shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((ImageView) iconImageView).setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The shadow outline uses half the bitmap's corner radius, e.g. 11 px when
                    // cornerRadius is 22 px.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius / 2);
                }

            });
            ViewCompat.setElevation(iconImageView, this.dpToPx(4));
        }

        View installButton = ViewFindersKt.findChildView(this, R.id.installButton);
        installButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {

                // Targets the Play Store details page for the ad's package, with a fixed referrer
                // parameter for campaign attribution.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ad.getAppId() + "&referrer=utm_source%3Dcom.sollenia.quotes%26utm_medium%3Dhouse_ads%26utm_campaign%3Dhouse_ads"));
                // The analytics event is logged after startActivity returns, so a click that
                // throws there, such as when no app handles the intent, is not logged.
                HouseAdView.this.getContext().startActivity(intent);
                (new AnalyticsEvents(HouseAdView.this.getContext())).logHadClick(ad.getAppId());
            }

        });
    }

    /**
     * Held in a field so the same instance posted by showDelayed can be removed on detach.
     */
    private final Runnable refreshRunnable;

    public HouseAdView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.house_ad, this, true);
        this.setVisibility(View.GONE);
        this.refreshRunnable = new Runnable() {
            @Override
            public final void run() {
                // Populating happens on the first run rather than in the constructor, so a view
                // detached before the delay never loads its ad bitmap.
                HouseAdView.this.setVisibility(View.VISIBLE);
                HouseAdView.this.populateAd();
            }

        };
    }

    public final void showDelayed(long delayMillis) {
        this.postDelayed(this.refreshRunnable, delayMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.removeCallbacks(this.refreshRunnable);
    }

    /**
     * Immutable record of one advertised app: string resource for the title, store rating,
     * drawable resource for the icon and package id, with value equality over all four fields.
     */
    public static final class AppAd {
        private final int title;
        private final float rating;
        private final int icon;
        @NotNull
        private final String appId;

        public final int getTitle() {
            return this.title;
        }

        public final float getRating() {
            return this.rating;
        }

        public final int getIcon() {
            return this.icon;
        }

        @NotNull
        public final String getAppId() {
            return this.appId;
        }

        public AppAd(int title, float rating, int icon, @NotNull String appId) {
            this.title = title;
            this.rating = rating;
            this.icon = icon;
            this.appId = appId;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof AppAd) {
                    AppAd that = (AppAd) other;
                    // Float.compare makes NaN ratings equal each other and tells 0.0 from -0.0, in
                    // line with floatToIntBits in hashCode.
                    if (this.title == that.title && Float.compare(this.rating, that.rating) == 0 && this.icon == that.icon && Intrinsics.areEqual(this.appId, that.appId)) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public int hashCode() {
            int titleValue = this.title;
            int result = ((titleValue * 31 + Float.floatToIntBits(this.rating)) * 31 + this.icon) * 31;
            String appIdValue = this.appId;
            return result + (appIdValue != null ? appIdValue.hashCode() : 0);
        }

        @NotNull
        @Override
        public String toString() {
            return "AppAd(title=" + this.title + ", rating=" + this.rating + ", icon=" + this.icon + ", appId=" + this.appId + ")";
        }
    }
}
