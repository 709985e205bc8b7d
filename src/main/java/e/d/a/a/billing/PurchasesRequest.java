/*
 * Lists the purchases that this app owns, both one-time products and subscriptions. sendRequest
 * makes two getPurchases calls and merges the subscription lists into the in-app reply under SUBS_
 * keys. parseResponse then builds Purchase objects from both list pairs, in-app purchases first.
 */
package e.d.a.a.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import com.android.vending.billing.IInAppBillingService;

public class PurchasesRequest extends BillingRequest<List<Purchase>> {
    private String packageName;

    private PurchasesRequest(Context context) {
        super("purchases");

        packageName = context.getPackageName();
    }

    /**
     * Pairs data and signature by index; the signature list must be at least as long as the data
     * list, or get(i) throws.
     */
    private void addPurchases(List<Purchase> purchases, String type, List<String> datas, List<String> signatures) throws JSONException {
        for (int i = 0; i < datas.size(); i++) {
            String data = datas.get(i);
            String signature = signatures.get(i);
            purchases.add(new Purchase(type, data, signature));
        }
    }

    public static BillingResult<List<Purchase>> queryPurchases(Context context) {
        PurchasesRequest request = new PurchasesRequest(context);
        return request.execute(context);
    }

    @Override
    protected Bundle sendRequest(IInAppBillingService service) throws RemoteException {
        // Passes a null continuation token, so only the first page that the service returns is
        // read.
        Bundle bundle = service.getPurchases(3, this.packageName, "inapp", null);
        int responseCode = bundle.getInt("RESPONSE_CODE");
        // If the in-app query fails, its reply is returned unchanged, and executeRequest turns its
        // code into an error without querying subscriptions.
        if (responseCode != 0) {
            return bundle;
        }

        Bundle subsBundle = service.getPurchases(3, this.packageName, "subs", null);
        responseCode = subsBundle.getInt("RESPONSE_CODE");
        if (responseCode != 0) {
            return subsBundle;
        }

        // merge the subscription lists into the in-app response
        bundle.putStringArrayList("SUBS_PURCHASE_ITEM_LIST", subsBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        bundle.putStringArrayList("SUBS_PURCHASE_DATA_LIST", subsBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
        bundle.putStringArrayList("SUBS_DATA_SIGNATURE_LIST", subsBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
        return bundle;
    }

    @Override
    List<Purchase> parseResponse(Bundle bundle) {
        List<Purchase> result = new ArrayList<Purchase>();
        try {
            ArrayList<String> datas = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signs = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (datas != null && signs != null) addPurchases(result, "inapp", datas, signs);

            datas = bundle.getStringArrayList("SUBS_PURCHASE_DATA_LIST");
            signs = bundle.getStringArrayList("SUBS_DATA_SIGNATURE_LIST");
            if (datas != null && signs != null) addPurchases(result, "subs", datas, signs);

            return result;
        } catch (JSONException e) {
            // Malformed purchase JSON is rethrown unchecked and propagates out of execute, because
            // executeRequest catches only its three checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
