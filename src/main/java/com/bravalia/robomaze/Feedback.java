/*
 * Maps stored indices to a rating: 0, 1 and 2 give HAPPY, OK and SAD, and any other value,
 * including negatives, gives NONE.
 */
package com.bravalia.robomaze;

public enum Feedback {
    HAPPY,
    OK,
    SAD,
    NONE;

    public static Feedback fromInt(int idx) {
        Feedback feedback;
        switch (idx) {
            case 0: feedback = HAPPY;
                    break;
            case 1: feedback = OK;
                    break;
            case 2: feedback = SAD;
                    break;
            default: feedback = NONE;
                    break;
        }
        return feedback;
    }
}
