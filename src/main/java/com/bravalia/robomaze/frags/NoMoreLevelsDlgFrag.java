/*
 * Shows a dialog titled "No More Levels" with one OK button. Tapping it dismisses the dialog, and
 * onDismiss sends the hosting MainActivity back to its selection screen. Any other dismissal takes
 * the same path, because the navigation lives in onDismiss and not in the button listener.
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

public class NoMoreLevelsDlgFrag extends DialogFragment {
    
    public static NoMoreLevelsDlgFrag newInstance() {

        return new NoMoreLevelsDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run before the dialog is built, so it sits in onCreate, ahead of
		// onCreateView.
		setStyle(STYLE_NORMAL, getTheme());
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
            MainActivity activity = (MainActivity) getActivity();
            // The cast requires a MainActivity host. The navigation happens before
            // super.onDismiss, and is skipped when the fragment is already detached.
            if (activity != null) {
            	activity.goBackToSelectionScreen();
            }
            super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.no_more_levels_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new OkButtonListener());
	    
	    // Assumes the fragment is shown as a dialog; getDialog returns null otherwise.
	    this.getDialog().setTitle("No More Levels");
        return v;
    }
    
    private final class OkButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing triggers onDismiss, which goes back to the selection screen.
			NoMoreLevelsDlgFrag.this.getDialog().dismiss();
		}
			
	}
}
