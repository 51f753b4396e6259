/*
 * Lists the robot choices and converts them to and from int codes 0–4 in declaration order.
 */
package com.bravalia.robomaze;

public enum RobotType {
    DEFAULT, BLUE, PINK, ORANGE, SANTA;

    public static int toInt(RobotType t) {
        switch(t) {
            case DEFAULT:
                return 0;
            case BLUE:
                return 1;
            case PINK:
                return 2;
            case ORANGE:
                return 3;
            case SANTA:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * Any code outside 0–4 gives null. For example, fromInt(5) returns null.
     */
    public static RobotType fromInt(int code) {
        switch (code) {
            case 0:
                return DEFAULT;
            case 1:
                return BLUE;
            case 2:
                return PINK;
            case 3:
                return ORANGE;
            case 4:
                return SANTA;
            default:
                return null;
        }
    }
}
