package com.amazon.inapp.purchasing;

/**
 * Stand-in for Offset of Amazon's in-app purchasing API (v1): where purchase updates start from.
 */
public final class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String offset;

    private Offset(String offset) {
        this.offset = offset;
    }

    @Override
    public String toString() {
        return offset;
    }
}
