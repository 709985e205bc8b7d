/*
 * Asks the billing service for a purchase flow for one product and returns it as a PendingIntent
 * payload. The caller can launch that intent with IntentHelper.startBuyIntent and read the outcome
 * with IntentHelper.parseResult.
 */
package e.d.a.a.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class BuyIntentRequest extends BillingRequest<PendingIntent> {
    private String packageName;
    private ProductId productKey;
    private String developerPayload;

    private BuyIntentRequest(Context context, ProductId productKey, String developerPayload) {
        super("buy_intent");

        this.packageName = context.getPackageName();
        this.productKey = productKey;
        this.developerPayload = developerPayload;
    }

    /**
     * Builds a one-shot request and runs it synchronously; like every BillingRequest, it must not
     * run on the main thread.
     */
    public static BillingResult<PendingIntent> buyIntent(Context context, ProductId productKey, String developerPayload) {
        BuyIntentRequest request = new BuyIntentRequest(context, productKey, developerPayload);
        return request.execute(context);
    }

    @Override
    Bundle sendRequest(IInAppBillingService service) throws RemoteException {
        // Calls billing API version 3 with this app's package, the product's SKU and type ("inapp"
        // or "subs"), and the developer payload.
        Bundle buyIntentBundle = service.getBuyIntent(3, this.packageName, this.productKey.getSku(), this.productKey.getType(), this.developerPayload);
        return buyIntentBundle;
    }

    @Override
    PendingIntent parseResponse(Bundle bundle) {
        // Reads the BUY_INTENT parcelable; it is used only when the reply's RESPONSE_CODE is 0.
        PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
        return pendingIntent;
    }
}
