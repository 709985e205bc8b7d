/*
 * Value object that names a product by type and SKU. Its "type:sku" string form is used for
 * hashing, for parceling in SkuDetails, and for rebuilding the object with parse.
 */
package e.d.a.a.billing;

/**
 * Identifier of a product: its type ("inapp" or "subs") and its SKU.
 */
public class ProductId {

    private String type;
    private String sku;

    public ProductId(String type, String sku) {
        // The type is checked against the only two accepted values; the SKU is not checked at all.
        if (!"inapp".equals(type) && !"subs".equals(type))
            throw new IllegalArgumentException("unknown type: " + type);

        this.type = type;
        this.sku = sku;
    }

    public static ProductId parse(String string) {
        // Splits only at the first colon, so "subs:a:b" gives type "subs" and SKU "a:b". A string
        // without a colon is rejected, and an unknown type fails in the constructor.
        String[] parts = string.split(":", 2);
        if (parts.length < 2) throw new RuntimeException("wrong format");
        return new ProductId(parts[0], parts[1]);
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        return o instanceof ProductId && ((ProductId) o).type.equals(type) && ((ProductId) o).sku.equals(sku);
    }

    @Override
    public int hashCode() {
        // Hashing the "type:sku" form keeps hashCode consistent with equals, which compares the
        // same two fields.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + sku;
    }
}
