/*
 * Price information for one product, parcelable so that it can travel through Intents and Bundles.
 * The ProductId is parceled as its "type:sku" string and rebuilt with ProductId.parse. Price text
 * and trial days are optional and are set after construction.
 */
package e.d.a.a.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class SkuDetails implements Parcelable {

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<SkuDetails> CREATOR = new Parcelable.Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel parcel) {
            return new SkuDetails(parcel);
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };

    private ProductId productKey;

    private double price;
    private String currency;
    private String priceText;
    private int trialDays;

    /**
     * Reads the fields in exactly the order that writeToParcel writes them, so a change to either
     * method must be mirrored in the other.
     */
    protected SkuDetails(Parcel in) {
        productKey = ProductId.parse(in.readString());
        price = in.readDouble();
        currency = in.readString();
        priceText = in.readString();
        trialDays = in.readInt();
    }

    /**
     * Leaves priceText null and trialDays at 0 until their setters are called.
     */
    public SkuDetails(ProductId productKey, double price, String currency) {
        this.productKey = productKey;
        this.price = price;
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public ProductId getProductKey() {
        return productKey;
    }

    public double getPrice() {
        return price;
    }

    public String getPriceText() {
        return priceText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public void setTrialDays(int trialDays) {
        this.trialDays = trialDays;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps a dot as the decimal separator, and the price always shows two
        // decimals; for example, 4.5 prints as "price=4.50".
        return "SkuInfo{" +
                "id='" + productKey + '\'' +
                String.format(Locale.ENGLISH, ", price=%.2f", price) +
                ", currency='" + currency + '\'' +
                ", priceText='" + priceText + '\'' +
                ", trialDays=" + trialDays +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The product key must not be null here; it is written in "type:sku" form so that parse
        // can restore it.
        parcel.writeString(productKey.toString());
        parcel.writeDouble(price);
        parcel.writeString(currency);
        parcel.writeString(priceText);
        parcel.writeInt(trialDays);
    }
}
