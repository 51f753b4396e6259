/*
 * Enumerates the two market values that Market.type can hold.
 */
package com.bravalia.robomaze;

public enum MarketType {
    AMAZON, GOOGLE_PLAY
}
