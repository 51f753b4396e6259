/*
 * Lists the message kinds and maps each one to and from an int code, so a kind can travel as a
 * plain int. toInt and fromInt are inverses over codes 0–12, which follow declaration order, and a
 * new constant needs a case in both switches.
 */
package com.bravalia.robomaze;

public enum RoboGridMessageType {
    STUCK_TOAST, TIME_TO_START,  PROGRAM_ENDED_WITH_SUCCESS,
    CLICK_THE_BOX_TO_CONTINUE, COMPLETE_PROGRAM_ENTERED, OUT_OF_POWER,
    INSTRUCTION_BOX_CLICK, SHOW_POINTY_HAND, BATTERY_LOW, PLAY_POWER_UP, PLAY_CLICK_SOUND, PLAY_POWER_UP_SANTA, PLAY_JINGLE_BELLS;

    /**
     * Every declared constant has a case, so -1 returns only if a constant is added without one. A
     * null argument throws NullPointerException from the switch.
     */
    public static int toInt(RoboGridMessageType type) {
        switch(type) {
            case STUCK_TOAST:
                return 0;
            case TIME_TO_START:
                return 1;
            case PROGRAM_ENDED_WITH_SUCCESS:
                return 2;
            case CLICK_THE_BOX_TO_CONTINUE:
                return 3;
            case COMPLETE_PROGRAM_ENTERED:
                return 4;
            case OUT_OF_POWER:
                return 5;
            case INSTRUCTION_BOX_CLICK:
                return 6;
            case SHOW_POINTY_HAND:
                return 7;
            case BATTERY_LOW:
                return 8;
            case PLAY_POWER_UP:
                return 9;
            case PLAY_CLICK_SOUND:
                return 10;
            case PLAY_POWER_UP_SANTA:
                return 11;
            case PLAY_JINGLE_BELLS:
                return 12;

            default:
                return -1;
        }
    }

    /**
     * Codes outside 0–12 return null rather than throwing. For example, fromInt(9) gives
     * PLAY_POWER_UP and fromInt(13) gives null.
     */
    public static RoboGridMessageType fromInt(int what) {
        switch (what) {
            case 0:
                return STUCK_TOAST;
            case 1:
                return TIME_TO_START;
            case 2:
                return PROGRAM_ENDED_WITH_SUCCESS;
            case 3:
                return CLICK_THE_BOX_TO_CONTINUE;
            case 4:
                return COMPLETE_PROGRAM_ENTERED;
            case 5:
                return OUT_OF_POWER;
            case 6:
                return INSTRUCTION_BOX_CLICK;
            case 7:
                return SHOW_POINTY_HAND;
            case 8:
                return BATTERY_LOW;
            case 9:
                return PLAY_POWER_UP;
            case 10:
                return PLAY_CLICK_SOUND;
            case 11:
                return PLAY_POWER_UP_SANTA;
            case 12:
                return PLAY_JINGLE_BELLS;

            default:
                return null;
        }
    }
}
