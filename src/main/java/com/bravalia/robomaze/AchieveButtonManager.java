/*
 * Keeps the achievements button in step with game events: it is disabled while a program runs or a
 * purchase flow is open, and re-enabled when the run ends, halts or runs out of power, or when the
 * purchase is cancelled. A new achievement briefly shows a red "+1" label that grows to double
 * size over two seconds, shrinks back over two more, then hides. onResume restores the default
 * state, an enabled button with the label hidden.
 */
package com.bravalia.robomaze;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

public class AchieveButtonManager {

    private final Button achieveButton;
    private final TextView achieveQty;

    public AchieveButtonManager(Button achieveButton, TextView achieveQty) {
        this.achieveButton = achieveButton;
        this.achieveQty = achieveQty;
        setToDefaultState();
    }

    private void setToDefaultState() {
        achieveButton.setEnabled(true);
        achieveQty.setVisibility(View.GONE);
        achieveButton.invalidate();
    }

    public void onCompleteProgramEntered() {}

    public void onProgramRunning() {
        disableAchieveButton();
    }

    private void disableAchieveButton() {
        achieveButton.setEnabled(false);
        achieveButton.invalidate();
    }

    private void enableAchieveButton() {
        achieveButton.setEnabled(true);
        achieveButton.invalidate();
    }

    public void onRobotStuck() {
    }

    public void onProgramEndedWithSuccess() {
        enableAchieveButton();
    }

    public void onProgramHalted() {
        enableAchieveButton();
    }

    public void onRobotOutOfPower() {
        enableAchieveButton();
    }

    public void onPurchaseFlowStart() {
        disableAchieveButton();
    }

    public void onPurchaseFlowCancelled() {
        enableAchieveButton();
    }

    /**
     * The disable and enable run back to back because the animation proceeds on its own after it
     * starts; the net effect is an enabled button while the label animates.
     */
    public void onNewAchievementObtained() {
        disableAchieveButton();
        animateAchievementObtained(1);
        enableAchieveButton();
    }

    private void animateAchievementObtained(Integer newAchievementQty) {

        achieveQty.setVisibility(View.VISIBLE);

        // Pivot values of 1 relative to self anchor both scalings at the label's bottom-right
        // corner, so it grows up and to the left and shrinks back to the same spot.
        ScaleAnimation growAnim = new ScaleAnimation(1f, 2f, 1f, 2f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
        ScaleAnimation shrinkAnim = new ScaleAnimation(2f, 1f, 2f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);

        growAnim.setDuration(2000);
        shrinkAnim.setDuration(2000);
        achieveQty.setText("+" + newAchievementQty);
        achieveQty.setTextColor(Color.RED);
        achieveQty.startAnimation(growAnim);

        // The grow's end starts the shrink, and the shrink's end hides the label again, giving a
        // four-second sequence in all.
        growAnim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                achieveQty.startAnimation(shrinkAnim);
            }
        });

        shrinkAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                achieveQty.setVisibility(View.GONE);
            }
        });
    }

    public void onResume() {
        setToDefaultState();
    }
}
