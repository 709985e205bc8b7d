/*
 * Holds one purchase as the signed JSON string from the billing service together with its
 * signature, and reads fields lazily from the parsed JSONObject. It is built by IntentHelper after
 * a purchase flow and by PurchasesRequest when purchases are listed. Equality and hashing use the
 * raw JSON, so two parses of the same record compare equal.
 */
package e.d.a.a.billing;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String signature;
    private final String originalJson;
    private final ProductId productKey;
    private final JSONObject json;

    /**
     * Parses the JSON eagerly, so malformed data fails here with JSONException. productKey is
     * derived from the caller's type and the JSON productId, and a missing productId yields an
     * empty SKU because optString is used.
     */
    public Purchase(String type, String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
        this.productKey = new ProductId(type, getProductId());
    }

    public String getOrderId() {
        return this.json.optString("orderId");
    }

    public String getOriginalJson() {
        return this.originalJson;
    }

    public String getPackageName() {
        return this.json.optString("packageName");
    }

    public String getProductId() {
        return this.json.optString("productId");
    }

    public String getPurchaseToken() {
        // Prefers the "token" field and falls back to "purchaseToken"; if neither field exists,
        // the result is an empty string.
        return this.json.optString("token", this.json.optString("purchaseToken"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof Purchase)) return false;

        Purchase other = (Purchase) obj;
        // Equal only when both the raw JSON and the signature match, compared null-safely;
        // hashCode uses the JSON alone, which stays consistent with this.
        return !TextUtils.equals(originalJson, other.getOriginalJson())
                || !TextUtils.equals(signature, other.getSignature()) ? false : true;
    }

    public String getSignature() {
        return this.signature;
    }

    public ProductId getProductKey() {
        return productKey;
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "PlayPurchase: " + originalJson;
    }
}
