/*
 * Holds one global, mutable MarketType choice, which defaults to GOOGLE_PLAY.
 */
package com.bravalia.robomaze;

public class Market {
    public static MarketType type= MarketType.GOOGLE_PLAY;
}
