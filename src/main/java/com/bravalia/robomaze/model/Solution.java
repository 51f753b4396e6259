package com.bravalia.robomaze.model;

import org.simpleframework.xml.Attribute;

/**
 * One stored solution of a board, its instruction letters read from XML as an attribute:
 * {@code <solution val="UR"/>}.
 */
public class Solution {

    /**
     * Simple XML requires this attribute by default, so a solution without val fails to read.
     */
    @Attribute
    private String val;

    /**
     * No-argument constructor for Simple XML to build the object when reading.
     */
    private Solution() {

    }

    public String getVal() {
        return this.val;
    }

    @Override
    public String toString() {
        return this.val;
    }
}
