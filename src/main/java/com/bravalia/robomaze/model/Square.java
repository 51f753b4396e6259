/*
 * Grid coordinate pair, filled by the XML framework through the private constructor and fields or
 * built directly. Two squares are equal when both coordinates match, so they serve as map keys and
 * in position comparisons.
 */
package com.bravalia.robomaze.model;

import org.simpleframework.xml.Attribute;

/**
 * One square of the grid, read from XML as attributes: {@code <startPos x="0" y="0"/>}.
 */
public class Square {

    @Attribute
    private int x;

    @Attribute
    private int y;

    private Square() {

    }

    public Square(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("(").append(this.x).append(",").append(this.y).append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Square) {
            final Square otherSquare = (Square) obj;
            result = this.x == otherSquare.x && this.y == otherSquare.y;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Equal squares give equal hashes. (1,2) gives 33, while (1,0) and (0,31) both give 31.
        return 31 * this.x + this.y;
    }
}
