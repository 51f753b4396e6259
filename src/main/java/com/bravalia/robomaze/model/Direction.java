package com.bravalia.robomaze.model;

/**
 * The orientation of a barrier.
 */
public enum Direction
{
    /** A horizontal direction. */
    HORIZONTAL,
    /** A vertical direction. */
    VERTICAL;
}
