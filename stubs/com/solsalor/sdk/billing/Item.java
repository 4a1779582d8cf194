// Stand-in for the solsalor billing service (Item): an item a run or test registered with FlexionBillingServiceAsync.registerItem
package com.solsalor.sdk.billing;

public class Item {
    private final String id;
    private final ItemType type;
    private final String title;
    private final String description;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public Item(String id, ItemType type, String title, String description, String price,
                long priceAmountMicros, String priceCurrencyCode) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getId() {
        return id;
    }

    public ItemType getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Item{" + id + ", " + type + ", " + price + "}";
    }
}
