/*
 * Shows a tutorial dialog that plays a short robot demo. onCreateView inflates the layout, finds
 * its TutorialRobo view, registers this fragment as its Callbacks and starts the program at once.
 * Of the callbacks, only programEndedWithSuccess does anything: it pauses the robot, and every
 * other callback has an empty body. Tapping the button dismisses the dialog, and onDismiss tells
 * the hosting MainActivity to continue playing.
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
import com.bravalia.robomaze.TutorialRobo;
import com.bravalia.robomaze.activities.MainActivity;

public class LevelOneRoundOneStartDlgFrag extends DialogFragment implements Callbacks {
    
	/**
	 * Set in onCreateView and null until then, so programEndedWithSuccess relies on the view
	 * having been built first.
	 */
	private  TutorialRobo myRoboGrid;
	
    public static LevelOneRoundOneStartDlgFrag newInstance() {

        return new LevelOneRoundOneStartDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, getTheme());
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
            // The cast requires a MainActivity host; a detached fragment has none and resumes
            // nothing.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
            	activity.continuePlaying();
            }
           
            super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.level_one_round_one_start_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new NextButtonListener());
	    
	    this.getDialog().setTitle("Get to the battery - quick!");
	    
	    myRoboGrid = (TutorialRobo) v.findViewById(R.id.robotGridRoundOne);
		myRoboGrid.setMainActivity(this);
		myRoboGrid.runProgram();
        return v;
    }
    
    private final class NextButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing triggers onDismiss, which continues playing.
			LevelOneRoundOneStartDlgFrag.this.getDialog().dismiss();
		}
			
	}

	@Override
	public void programEndedWithSuccess(int numberOfBombsUsed, boolean gotAchievementSquare) {
		// Pausing the robot is the only reaction to a finished run; the dialog stays open until it
		// is dismissed.
		myRoboGrid.pause();
		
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
