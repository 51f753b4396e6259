package com.bravalia.robomaze.util;

/**
 * Constants to turn on and off features.
 *
 */
public class Props
{
    /**  Toggle code to Debug Mode or Release Mode.*/
    public static final boolean DEBUG = false;
}
