/*
 * Shows a dialog with one OK button and sets no title. Tapping the button dismisses the dialog,
 * and onDismiss tells the hosting MainActivity to continue playing before the base dismissal runs.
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

public class NextBaseDlgFrag extends DialogFragment {
    
    public static NextBaseDlgFrag newInstance() {

        return new NextBaseDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must run before the dialog is created, which onCreate ensures by running ahead
		// of onCreateView.
		setStyle(STYLE_NORMAL, getTheme());
	}
    
    @Override
    public void onDismiss(DialogInterface dialog) {
            // The cast requires the host activity to be a MainActivity. A detached fragment has
            // none, and resumes nothing.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
            	activity.continuePlaying();
            }
            super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.next_base_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new OkButtonListener());
	    
        // Unlike the other dialogs in this package, this one sets no title before returning.
        return v;
    }
    
    private final class OkButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing here goes through onDismiss, which resumes play.
			NextBaseDlgFrag.this.getDialog().dismiss();
		}
			
	}
}
