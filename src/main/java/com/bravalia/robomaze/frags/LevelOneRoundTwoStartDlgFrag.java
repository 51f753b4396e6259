/*
 * Shows a tutorial dialog with a robot demo. onCreateView inflates the layout, finds its
 * TutorialRoundTwo view, registers this fragment as its Callbacks, calls setRoundTwoTutorial and
 * runs the program. Every Callbacks method has an empty body, so nothing the robot reports changes
 * the dialog. Tapping the button dismisses it, and onDismiss asks the hosting MainActivity to
 * continue playing.
 */
package com.bravalia.robomaze.frags;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravalia.robomaze.Callbacks;
import com.bravalia.robomaze.R;
import com.bravalia.robomaze.TutorialRoundTwo;
import com.bravalia.robomaze.activities.MainActivity;

public class LevelOneRoundTwoStartDlgFrag extends DialogFragment implements Callbacks {
    
	/**
	 * Assigned in onCreateView and not read anywhere else in this class.
	 */
	private  TutorialRoundTwo myRoboGrid;
	
    public static LevelOneRoundTwoStartDlgFrag newInstance() {

        return new LevelOneRoundTwoStartDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, getTheme());
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
            // A detached fragment (null activity) or a host that is not a MainActivity throws
            // here. The catch drops the exception so super.onDismiss still runs.
            try {
	    		MainActivity activity = (MainActivity) getActivity();
	            activity.continuePlaying();
            } catch (Exception e) {
            	
            }
            
            super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.level_one_round_two_start_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new NextButtonListener());
	    
	    this.getDialog().setTitle("Instructions keep repeating");
	    
	    myRoboGrid = (TutorialRoundTwo) v.findViewById(R.id.robotGridRoundTwo);
		myRoboGrid.setMainActivity(this);
		// Called before runProgram. The round-three dialog uses the same view class but calls
		// setRoundThreeTutorial instead.
		myRoboGrid.setRoundTwoTutorial();
		myRoboGrid.runProgram();
        return v;
    }
    
    private final class NextButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing triggers onDismiss, which continues playing.
			LevelOneRoundTwoStartDlgFrag.this.getDialog().dismiss();
		}
			
	}

	/**
	 * Unlike the round-one dialog, this fragment does not pause the robot when a run succeeds.
	 */
	@Override
	public void programEndedWithSuccess(int numberOfBombsUsed, boolean gotAchievementSquare) {
	
		
	}

	@Override
	public void robotRanOutOfPower() {		
	}

	@Override
	public void onCompleteProgramEntered() {
		
	}

	@Override
	public void postToastMessage(String primary, String secondary) {
		
	}

	@Override
	public void warnUserProgramIsStalled() {
		
	}

	@Override
	public void onInstructionBoxClick() {
		
	}

	@Override
	public void onRobotHitWall() {
		
	}

	@Override
	public void onTimeToClickRun() {
		
	}

	@Override
	public void onShowPointyHand() {
		
	}

	@Override
	public void playBatteryLowSound() {
		
	}

	@Override
	public void playPowerUpSound() {
		
	}

	@Override
	public void playClickSound() {
		
	}

	@Override
	public void playHoHoHoSound() {
		
	}

	@Override
	public void playJingleBellSound() {
		
	}
}
