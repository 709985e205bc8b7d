/*
 * Consumes an owned purchase, identified by its purchase token, through the billing service.
 * Success carries no payload, so the result's code is the only information returned.
 */
package e.d.a.a.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

public class ConsumeRequest extends BillingRequest<Void> {
    private String packageName;
    private String purchaseToken;

    private ConsumeRequest(Context context, String purchaseToken) {
        super("consume");

        this.packageName = context.getPackageName();
        this.purchaseToken = purchaseToken;
    }

    public static BillingResult<Void> consume(Context context, String purchaseToken) {
        ConsumeRequest request = new ConsumeRequest(context, purchaseToken);
        return request.execute(context);
    }

    @Override
    protected Bundle sendRequest(IInAppBillingService service) throws RemoteException {
        // consumePurchase returns a bare int, so it is wrapped in a Bundle under RESPONSE_CODE so
        // that the shared executeRequest can check it like the other replies.
        int response = service.consumePurchase(3, this.packageName, purchaseToken);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", response);
        return bundle;
    }

    @Override
    Void parseResponse(Bundle bundle) {
        // Called only when the code is 0; there is nothing to parse, so the payload is always
        // null.
        return null;
    }
}
