/*
 * Shows a titled dialog with one OK button. Whether it is closed by the button or some other way,
 * onDismiss sends the hosting MainActivity back to its feedback screen before the base dismissal
 * runs. Each instance is built by newInstance, with no arguments or saved state.
 */
package com.bravalia.robomaze.frags;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravalia.robomaze.R;
import com.bravalia.robomaze.activities.MainActivity;

public class EndOfAlphaStationDlgFrag extends DialogFragment {
    
    public static EndOfAlphaStationDlgFrag newInstance() {

        return new EndOfAlphaStationDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must come before the dialog is built, and onCreate runs ahead of onCreateView,
		// where the title is set.
		setStyle(STYLE_NORMAL, getTheme());
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
            // The cast requires the host activity to be a MainActivity.
            MainActivity activity = (MainActivity) getActivity();
            // The fragment may already be detached when the dialog closes.
            if (activity != null) {
            	activity.goBackToFeedbackScreen();
            }
            super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.end_of_alpha_station_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new OkButtonListener());
	    
	    // Assumes the fragment is shown as a dialog; otherwise getDialog returns null.
	    this.getDialog().setTitle(this.getResources().getString(R.string.alpha_complete_title));
        return v;
    }
    
    private final class OkButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing triggers onDismiss, which goes back to the feedback screen.
			EndOfAlphaStationDlgFrag.this.getDialog().dismiss();
		}
			
	}
}
