/*
 * Fetches store prices for a set of product ids and turns the store's answer into a map keyed by
 * ProductId. sendRequest runs once per product type, first "inapp" and then "subs". It sends only
 * the ids of that type and stops at the first non-zero RESPONSE_CODE, returning that bundle as it
 * came. Otherwise it merges every DETAILS_LIST into one bundle. parseResponse then reads each JSON
 * entry into a SkuDetails. querySkuDetails is the entry point: it builds the request and runs it
 * through BillingRequest.execute.
 */
package e.d.a.a.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.joda.time.Instant;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks the store for the details (price, currency, trial) of the given products.
 */
public class Inventory extends BillingRequest<Map<ProductId, SkuDetails>> {
    private String packageName;
    private List<ProductId> productKeys;

    private Inventory(Context context, List<ProductId> productKeys) {
        super("sku_details");

        this.packageName = context.getPackageName();
        this.productKeys = productKeys;
    }

    public static BillingResult<Map<ProductId, SkuDetails>> querySkuDetails(Context context, List<ProductId> productKeys) {
        Inventory request = new Inventory(context, productKeys);
        return request.execute(context);
    }

    @Override
    Bundle sendRequest(IInAppBillingService service) throws RemoteException {
        // one query per product type; the detail lists are joined
        ArrayList<String> details = new ArrayList<>();
        // Types run in this fixed order, so an error from "subs" discards details already gathered
        // for "inapp".
        for (String type : new String[]{"inapp", "subs"}) {
            ArrayList<String> skus = new ArrayList<>();
            for (ProductId key : productKeys) {
                if (key.getType().equals(type)) skus.add(key.getSku());
            }
            // A type with no requested ids is never queried, so an empty key list makes no service
            // call at all.
            if (skus.isEmpty()) continue;

            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle bundle = service.getSkuDetails(3, this.packageName, type, query);
            if (bundle.getInt("RESPONSE_CODE") != 0) {
                return bundle;
            }
            ArrayList<String> list = bundle.getStringArrayList("DETAILS_LIST");
            if (list != null) details.addAll(list);
        }

        // The merged bundle carries no RESPONSE_CODE, and Bundle.getInt reads a missing key as 0.
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    Map<ProductId, SkuDetails> parseResponse(Bundle bundle) {
        Map<ProductId, SkuDetails> result = new HashMap<>();
        try {
            for (String data : bundle.getStringArrayList("DETAILS_LIST")) {
                JSONObject json = new JSONObject(data);
                ProductId key = new ProductId(json.getString("type"), json.getString("productId"));
                // Micros become units by dividing by a million, e.g. 2_490_000 gives 2.49.
                SkuDetails details = new SkuDetails(key, json.getLong("price_amount_micros") / 1e6, json.getString("price_currency_code"));
                details.setPriceText(json.optString("price"));
                String trialPeriod = json.optString("freeTrialPeriod");
                // optString gives "" for a missing field, so products without a trial keep the
                // SkuDetails default.
                if (!trialPeriod.isEmpty()) {
                    // The ISO-8601 period is measured from now, so "P7D" gives 7 but "P1M" gives
                    // 28 to 31 depending on the current month.
                    details.setTrialDays((int) Period.parse(trialPeriod).toDurationFrom(new Instant()).getStandardDays());
                }
                // A repeated product id overwrites the earlier entry.
                result.put(key, details);
            }
            return result;
        } catch (JSONException e) {
            // One malformed entry fails the whole parse rather than being skipped.
            throw new RuntimeException(e);
        }
    }
}
