/*
 * Shows a dialog telling the player the robot has run out of power. The title comes from a string
 * resource formatted with the one-based level number. newInstance stores its inputs in the
 * fragment's argument Bundle, and onCreateView reads them back. Any dismissal, whether from the OK
 * button or otherwise, goes through onDismiss, which sends the hosting MainActivity back to round
 * one.
 */
package com.bravalia.robomaze.frags;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalia.robomaze.R;
import com.bravalia.robomaze.activities.MainActivity;

public class PowerDrainedDlgFrag extends DialogFragment
{

    /**
     * The framework re-creates fragments through this empty public constructor, so state travels
     * in the arguments rather than in constructor parameters.
     */
    public PowerDrainedDlgFrag()
    {
    }

    /**
     * title is a string resource id whose text is a format string. currentLevel is zero-based.
     */
    public static PowerDrainedDlgFrag newInstance(int title, int currentLevel)
    {
        PowerDrainedDlgFrag frag = new PowerDrainedDlgFrag();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("level", currentLevel);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, getTheme());
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // getActivity returns null once the fragment is detached, so the reset only runs while a
        // host exists.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null)
        {
            activity.goBackToRoundOne();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.power_drained_dialog, container, false);
        int title = getArguments().getInt("title");
        int currentLevel = getArguments().getInt("level");
        String titleStr = getString(title);
        // The level is shown one-based: a currentLevel of 4 fills the format with 5.
        String titleFormatted = String.format(titleStr, currentLevel + 1);
        getDialog().setTitle(titleFormatted);

        Button button = (Button)v.findViewById(R.id.okButton);
        button.setOnClickListener(new NextButtonListener());

        TextView levelTextView = (TextView) v.findViewById(R.id.levelStartTextView);
        // The text resource is looked up by name at runtime instead of through a generated R
        // constant.
        int levelTextResId = getResources().getIdentifier("end_of_game_text", "string", getActivity().getPackageName());
        levelTextView.setText(levelTextResId);

        ImageView levelImageView = (ImageView) v.findViewById(R.id.levelImageView);
        levelImageView.setImageResource(R.drawable.gray_robot);
        levelImageView.setVisibility(View.VISIBLE);

        return v;
    }

    private final class NextButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // The dismiss triggers onDismiss, which calls goBackToRoundOne.
            getDialog().dismiss();
        }
    }
}
