/*
 * Decides whether a sale offer should be shown, using one sale configuration built lazily on first
 * use. activeSale tests the current time against the sale window, and isSaleAvailable also
 * requires that the install's dismissal index is below the sale's index and that no full license
 * is active.
 */
package com.sollenia.quotes.sale;

import com.sollenia.quotes.App;
import com.sollenia.quotes.billing.LicenseStatus;
import com.sollenia.quotes.billing.SkuInfo;
import com.sollenia.quotes.license.model.LicInfo;

import org.joda.time.DateTime;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * Helper class to check sale.
 */
public final class SaleChecker {
    private final Lazy<SaleConfig> configLazy;
    private final App app;

    public SaleChecker(App app) {
        this.app = app;
        // Built on the first getConfig call; every later call returns the same SaleConfig.
        this.configLazy = LazyKt.lazy(new Function0<SaleConfig>() {
            @Override
            public SaleConfig invoke() {
                final int index = 0;

                DateTime begin = new DateTime(2020, 12, 21, 0, 0);
                DateTime end = new DateTime(2021, 1, 1, 0, 0);
                SkuInfo skuInfo = new SkuInfo("inapp:full_sale", 1.49, "USD", null);

                return new SaleConfig(index, begin, end, skuInfo);
            }
        });
    }

    private SaleConfig getConfig() {
        return configLazy.getValue();
    }

    /**
     * Active sale, null otherwise.
     */
    public SaleConfig activeSale() {
        SaleConfig sale = getConfig();
        // Both bounds are exclusive: the sale is active only while begin is strictly before now
        // and end strictly after it.
        return sale.getBegin().isBeforeNow() && sale.getEnd().isAfterNow()
                ? sale
                : null;
    }

    /**
     * Whether any sale can be applied.
     */
    public boolean isSaleAvailable() {
        SaleConfig sale = activeSale();
        if (sale == null) return false;      //no sale

        // With a sale index of 0, a stored dismissal index of 0 or more hides the offer, while -1
        // still lets it show.
        if (app.getInstallInfo().getSaleDontShowIndex() >= sale.getIndex()) return false;

        LicInfo licInfo = app.getWidgetHelper().getActiveLicense();
        boolean fullActive = licInfo != null && new LicenseStatus(licInfo).isActive();
        return !fullActive;
    }
}
