/*
 * Tracks the hint count and drives the hint button and its quantity label. The count is loaded
 * from the "hintsRemaining" preference at construction, defaulting to INITIAL_NUM_HINTS when
 * absent, and every use or gain is committed back at once; onSaveState writes it again. The button
 * is disabled while a program runs or a purchase is open and re-enabled afterwards. A count of
 * zero is shown as "+" rather than a number.
 */
package com.bravalia.robomaze;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ButtonManagerHint {

    private final Button hintButton;
    private final TextView hintQty;
    private final RelativeLayout hintLayout;
    private Integer numOfHintsRemaining = 0;
    private SharedPreferences sharedPref;
    static final int INITIAL_NUM_HINTS = 1;

    public ButtonManagerHint(Button hintButton, TextView hintQty, RelativeLayout hintLayout, SharedPreferences sharedPreferences) {
        this.hintButton = hintButton;
        this.hintQty = hintQty;
        this.sharedPref = sharedPreferences;
        this.hintLayout = hintLayout;
        setToDefaultState();
        determineNumOfHintsRemaining();
    }

    private void setToDefaultState() {
        hintButton.setEnabled(true);
        hintLayout.setEnabled(true);
        hintButton.invalidate();
    }

    public void onCompleteProgramEntered() {}

    public void onProgramRunning() {
        disableHintButton();
    }

    private void disableHintButton() {
        hintButton.setEnabled(false);
        hintButton.invalidate();
    }

    private void enableHintButton() {
        hintButton.setEnabled(true);
        hintButton.invalidate();
    }

    public void onRobotStuck() {
    }

    public void onProgramEndedWithSuccess() {
        enableHintButton();
    }

    public void onProgramHalted() {
        enableHintButton();
    }

    public void onRobotOutOfPower() {
        enableHintButton();
    }

    public void onPurchaseFlowStart() {disableHintButton();}

    public void onPurchaseFlowCancelled() {enableHintButton();}

    /**
     * The count is added before animating, so updateQtyText at the end of the shrink shows the new
     * total. Example: 0 hints plus 3 shows a red "+3" growing and shrinking, then a white "3".
     */
    public void onNewHintObtained(Integer newHintQty) {
        incrementHints(newHintQty);
        enableHintButton();
        animateHintObtained(newHintQty);
    }

    private void animateHintObtained(Integer newHintQty) {

        ScaleAnimation growAnim = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        ScaleAnimation shrinkAnim = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);


        growAnim.setDuration(2000);
        shrinkAnim.setDuration(2000);
        hintQty.setText("+" + newHintQty);
        hintQty.setTextColor(Color.RED);
        hintQty.startAnimation(growAnim);

        growAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                hintQty.startAnimation(shrinkAnim);
            }
        });

        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                hintQty.setTextColor(Color.WHITE);
                updateQtyText();
            }
        });
    }

    public void determineNumOfHintsRemaining() {
        // -1 marks a missing key: a fresh install gets INITIAL_NUM_HINTS, so the label reads "1".
        int storedNumOfHints = sharedPref.getInt("hintsRemaining", -1);
        if(storedNumOfHints != -1) {
            numOfHintsRemaining = storedNumOfHints;
        } else {
            numOfHintsRemaining = INITIAL_NUM_HINTS;
        }
        updateQtyText();
    }

    public void onSaveState() {
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt("hintsRemaining", numOfHintsRemaining);
        prefEditor.commit();
    }

    /**
     * Synchronized so two quick taps cannot both pass the > 0 check and spend the same hint. With
     * 1 left, the count drops to 0 and the label becomes "+"; a further call throws, and callers
     * treat the exception as "no hints available".
     */
    synchronized public void onUseHint() throws Exception {
        if (numOfHintsRemaining > 0) {
            decrementHints(1);
            updateQtyText();

        } else {
            // Zero gets the "+" label; a negative stored count leaves the label as it was.
            if (numOfHintsRemaining == 0) {
                hintQty.setText("+");
            }
            hintQty.invalidate();
            throw(new Exception("No hints available"));
        }
    }

    private void updateQtyText() {
        if (numOfHintsRemaining == 0) {
            hintQty.setText("+");
        } else {
            hintQty.setText(String.valueOf(numOfHintsRemaining));
        }
        hintQty.invalidate();
    }

    private void decrementHints(Integer qtyToSubtract) {
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        numOfHintsRemaining = numOfHintsRemaining - qtyToSubtract;
        prefEditor.putInt("hintsRemaining", numOfHintsRemaining);
        prefEditor.commit();
    }

    private void incrementHints(Integer qtyToAdd) {
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        // A negative stored count is raised to 0 before adding, so gaining 2 from -1 gives 2, not
        // 1.
        if (numOfHintsRemaining < 0) numOfHintsRemaining = 0;
        numOfHintsRemaining = numOfHintsRemaining + qtyToAdd;
        prefEditor.putInt("hintsRemaining", numOfHintsRemaining);
        prefEditor.commit();
    }

    /**
     * <= 0 also covers a negative count read back from preferences.
     */
    public boolean noHintsRemaining() {
        return numOfHintsRemaining <= 0;
    }

    public void onResume() {
        enableHintButton();
    }
}
