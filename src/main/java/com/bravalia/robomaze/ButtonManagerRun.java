/*
 * Drives the run button's look through a program's life: a run icon on the default background when
 * idle, a red background with a stop icon while running, and an endless blinking fade when the
 * robot is stuck. A pointing-hand image draws attention to the button and is hidden once the
 * program runs or ends. The pause button is disabled during a run and re-enabled by the default
 * state. The run button starts disabled, is enabled by onCompleteProgramEntered or a halt, and is
 * disabled again by a successful end.
 */
package com.bravalia.robomaze;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

public class ButtonManagerRun {

    private final ImageButton runButton;
    private final Resources resources;
    /**
     * Fades from full to 30% opacity over 750 ms, then reverses, forever, until clearAnimation in
     * setToDefaultState or onRobotOutOfPower stops it.
     */
    final Animation animation = new AlphaAnimation(1.0f, 0.3f);
    private ImageView pointyHand;
    private ImageButton pauseButton;
    private final Context ctx;

    private final Drawable runDrawable;
    private final Drawable stopImage;
    private final Drawable redRunningBackground;
    private final Drawable defaultBackground;

    public ButtonManagerRun(ImageButton runButton, ImageButton pauseButton, Resources resources, ImageView pointyHand, Context ctx) {
        this.runButton = runButton;
        this.pauseButton = pauseButton;
        this.resources = resources;
        this.pointyHand = pointyHand;
        this.ctx = ctx;
        // Drawables are loaded once here and reused on every state change.
        this.runDrawable = resources.getDrawable(R.drawable.run);
        this.stopImage = resources.getDrawable(R.drawable.stop_wr);
        this.redRunningBackground = resources.getDrawable(R.drawable.button_running);
        this.defaultBackground = resources.getDrawable(R.drawable.button_selector_extras);

        animation.setDuration(750); // duration - three quarters of a second
        animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
        animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
        animation.setRepeatMode(Animation.REVERSE);

        setToDefaultState(false);
    }

    public void onCompleteProgramEntered() {
        Drawable strokedButton = resources.getDrawable(R.drawable.button_not_pressed_extras);
        runButton.setBackgroundDrawable(strokedButton);
        runButton.setEnabled(true);
        runButton.invalidate();
    }

    public void onShowPointyHand() {
        pointyHand.setVisibility(View.VISIBLE);
    }

    public void onTimeToClickRun() {
        // A disabled button is not shaken, so the nudge appears only when a run can actually
        // start.
        if(runButton.isEnabled()) {
            Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
            runButton.startAnimation(shake);
        }
    }

    public void onProgramRunning() {
        runButton.setBackgroundDrawable(redRunningBackground);
        pointyHand.setVisibility(View.GONE);
        runButton.setImageDrawable(stopImage);
        runButton.invalidate();
        pauseButton.setEnabled(false);
        pauseButton.invalidate();
    }

    public void onRobotStuck() {
        if(runButton.isEnabled()) {
            runButton.startAnimation(animation);
            pointyHand.setVisibility(View.VISIBLE);
            runButton.invalidate();
        }
    }

    /**
     * Success leaves the button disabled, so the same program cannot be rerun until
     * onCompleteProgramEntered enables it again.
     */
    public void onProgramEndedWithSuccess() {
        setToDefaultState(false);
    }

    public void onProgramHalted() {
        setToDefaultState(true);
    }

    private void setToDefaultState(boolean isEnabled) {
        pointyHand.setVisibility(View.GONE);
        runButton.setBackgroundDrawable(defaultBackground);
        runButton.setImageDrawable(runDrawable);
        runButton.setEnabled(isEnabled);
        runButton.clearAnimation();
        runButton.invalidate();
        pauseButton.setEnabled(true);
        pauseButton.invalidate();
    }

    /**
     * Only stops the stuck-state effects; the running background and stop icon stay until a
     * default state is restored.
     */
    public void onRobotOutOfPower() {
        pointyHand.setVisibility(View.GONE);
        runButton.clearAnimation();
        runButton.invalidate();
    }
}
