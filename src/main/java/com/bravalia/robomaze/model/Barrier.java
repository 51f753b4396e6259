/*
 * Models a wall between two grid squares, checked when built and mapped to XML by Simple XML
 * through its two fields; the private no-argument constructor lets the library create it before
 * filling them.
 */
package com.bravalia.robomaze.model;

import org.simpleframework.xml.Element;

public class Barrier {

    @Element
    private Square start;

    @Element
    private Square end;

    private Barrier() {

    }

    public Barrier(final Square start, final Square end) throws InvalidBarrier {
        // Rejects squares more than one step apart by Manhattan distance: (1,1) to (2,2) gives 2
        // and throws.
        if (Math.abs(start.getX() - end.getX()) + Math.abs(start.getY() - end.getY()) > 1) {
            throw new InvalidBarrier();
        }

        final float signX = Math.signum(end.getX() - start.getX());
        final float signY = Math.signum(end.getY() - start.getY());

        // Keeps a single stored order per wall: (3,2) to (2,2) throws, while (2,2) to (3,2) is
        // accepted.
        if (signX < 0 || signY < 0) {
            throw new InvalidBarrier();
        }

        this.start = start;
        this.end = end;
    }

    public Square getStart() {
        return this.start;
    }

    public Square getEnd() {
        return this.end;
    }

    public Direction getDirection() {
        // A step in x, e.g. (2,3) to (3,3), gives VERTICAL; any other pair gives HORIZONTAL.
        return (this.end.getX() > this.start.getX()) ? Direction.VERTICAL : Direction.HORIZONTAL;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("barrier: [").append(this.start.toString());
        sb.append(",").append(this.end.toString()).append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj instanceof Barrier) {
            final Barrier otherBarrier = (Barrier) obj;
            result = this.start.equals(otherBarrier.start) && this.end.equals(otherBarrier.end);
        }
        return result;
    }
}
