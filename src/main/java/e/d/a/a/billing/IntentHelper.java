/*
 * Helpers for the UI side of a purchase. One starts the buy PendingIntent from an Activity. The
 * other turns the Intent returned to onActivityResult into a BillingResult holding a Purchase.
 */
package e.d.a.a.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.json.JSONException;

public class IntentHelper {

    public static void startBuyIntent(Activity activity, PendingIntent pendingIntent, int requestCode) {
        try {
            // Sends with an empty fill-in Intent and zero flag masks and flags; the outcome
            // arrives in the Activity's onActivityResult under requestCode.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            throw new RuntimeException(e);
        }
    }

    public static BillingResult<Purchase> parseResult(String type, Intent data) {
        if (data == null) {
            // A missing result Intent becomes failure code 6, which is stored raw rather than
            // encoded like service codes.
            return BillingResult.failure(6);
        } else {
            Bundle bundle = data.getExtras();
            int responseCode = bundle.getInt("RESPONSE_CODE");
            if (responseCode != 0) {
                return BillingResult.error(responseCode);
            }
            try {
                // The caller supplies the product type, because the purchase JSON alone does not
                // say whether the product is "inapp" or "subs"; malformed JSON is rethrown
                // unchecked.
                Purchase purchase = new Purchase(
                        type,
                        bundle.getString("INAPP_PURCHASE_DATA"),
                        bundle.getString("INAPP_DATA_SIGNATURE"));
                return BillingResult.success(purchase);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
