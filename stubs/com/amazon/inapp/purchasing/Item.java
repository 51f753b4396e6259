package com.amazon.inapp.purchasing;

/**
 * Stand-in for Item of Amazon's in-app purchasing API (v1); only its ItemType is used.
 */
public class Item {
    public enum ItemType {
        CONSUMABLE, ENTITLED
    }

    private Item() {
    }
}
