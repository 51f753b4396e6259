/*
 * Shows a titled dialog with a single OK button. Tapping it dismisses the dialog, and onDismiss
 * then tells the hosting MainActivity to continue playing. newInstance takes no arguments, so the
 * fragment carries no state.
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

public class AcademyCompleteDlgFrag extends DialogFragment {
    
    public static AcademyCompleteDlgFrag newInstance() {

        return new AcademyCompleteDlgFrag();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle must be called before the dialog is created, and onCreate runs ahead of that.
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
        View v = inflater.inflate(R.layout.academy_complete_dialog, container, false);
    	Button button = (Button) v.findViewById(R.id.okButton);
	    button.setOnClickListener(new OkButtonListener());
	    
	    // getDialog returns null when the fragment is not shown as a dialog, so this line assumes
	    // it is.
	    this.getDialog().setTitle(this.getResources().getString(R.string.graduation_title));
        return v;
    }
    
    private final class OkButtonListener implements View.OnClickListener {
		public void onClick(View view) {
			// Dismissing here goes through onDismiss, which resumes play.
			AcademyCompleteDlgFrag.this.getDialog().dismiss();
		}
			
	}
}
