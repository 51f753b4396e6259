/*
 * Enables or disables the previous and next round buttons for the current round of a level, and
 * disables both while a program runs, restoring them on halt. Rounds count from 0, and the last
 * round is round 4 or the level's highest round, whichever comes first, so at most five rounds can
 * be reached.
 */
package com.bravalia.robomaze;

import android.widget.ImageButton;

public class ButtonManagerRound {

    private final ImageButton leftButton;
    private final ImageButton rightButton;

    /**
     * Last enabled state of each button, written by the setters and by onProgramRunning and read
     * back by onProgramHalted.
     */
    private boolean lastLeftButtonState;

    private boolean lastRightButtonState;

    public ButtonManagerRound(ImageButton leftButton, ImageButton rightButton, Integer currentRound, LevelInfo li) {
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        refreshButtons(currentRound, li);
    }

    public void refreshButtons(Integer currentRound, LevelInfo li) {
        // Example with highestRound 2: round 0 gives left off and right on, round 1 both on, round
        // 2 right off and left on. A level whose highest round is 0 disables both.
        if (isLastRound(currentRound, li.getHighestRound())) {
            setRightButtonEnabled(false);
            if (isFirstRound(currentRound)) {
                setLeftButtonEnabled(false);
            } else {
                setLeftButtonEnabled(true);
            }
        } else if (isFirstRound(currentRound)) {
            setRightButtonEnabled(true);
            setLeftButtonEnabled(false);
        } else {
            setRightButtonEnabled(true);
            setLeftButtonEnabled(true);
        }
    }

    private boolean isFirstRound(Integer currentRound) {
        // Comparing an Integer with an int literal unboxes it, so this compares values.
        return currentRound == 0;
    }

    private boolean isLastRound(Integer currentRound, Integer highestRound) {
        return currentRound == 4 || currentRound >= highestRound;
    }

    private void setLeftButtonEnabled(boolean isEnabled) {
        if (leftButton != null) {
            leftButton.setEnabled(isEnabled);
            lastLeftButtonState = isEnabled;
            leftButton.invalidate();
        }
    }

    private void setRightButtonEnabled(boolean isEnabled) {
        if (rightButton != null) {
            rightButton.setEnabled(isEnabled);
            lastRightButtonState = isEnabled;
            rightButton.invalidate();
        }
    }

    public void onProgramHalted() {
        leftButton.setEnabled(lastLeftButtonState);
        rightButton.setEnabled(lastRightButtonState);
        leftButton.invalidate();
        rightButton.invalidate();
    }

    /**
     * Saves the states shown before disabling, so onProgramHalted can restore exactly those.
     */
    public void onProgramRunning() {
        lastLeftButtonState = leftButton.isEnabled();
        lastRightButtonState = rightButton.isEnabled();
        leftButton.setEnabled(false);
        rightButton.setEnabled(false);
        leftButton.invalidate();
        rightButton.invalidate();
    }
}
