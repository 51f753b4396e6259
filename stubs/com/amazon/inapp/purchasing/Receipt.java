package com.amazon.inapp.purchasing;

/**
 * Stand-in for Receipt of Amazon's in-app purchasing API (v1): the SKU and its item type.
 */
public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;

    Receipt(String sku, Item.ItemType itemType) {
        this.sku = sku;
        this.itemType = itemType;
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }
}
