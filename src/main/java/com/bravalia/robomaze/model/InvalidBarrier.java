package com.bravalia.robomaze.model;

/**
 * Represents a {@link Barrier} that is not valid e.g does not span to 2 adjacent
 * squares.
 *
 */
public class InvalidBarrier extends Exception
{
    /**
     * Fixed so serialized instances stay compatible while this value is unchanged.
     */
    private static final long serialVersionUID = 47L;

}
