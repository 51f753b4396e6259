/*
 * Decides, as soon as it is constructed, whether to show a "please review" dialog, and if so
 * builds one from the feedback_dialog layout with Never, Review Now and Later buttons. Whether to
 * show it depends on the named SharedPreferences file, which holds a never flag and a counter that
 * each eligibility check bumps. Review Now and Never set the flag, Later or a cancel resets the
 * counter, and Review Now also opens the store URL through an ACTION_VIEW intent. The listener's
 * done() is reached on every path, shown or skipped, so callers continue from there.
 */
package com.bravalia.appreviewprompt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ReviewPrompt {

    /**
     * All fields are assigned before promptUser runs because it reads them; building an instance
     * is therefore enough to show or skip the dialog.
     */
    public ReviewPrompt(String urlToAppStore, Activity activity, String sharedPrefName, String appName, ReviewPromptListener listener) {
        this.urlToAppStore = urlToAppStore;
        this.activity = activity;
        this.sharedPrefName = sharedPrefName;
        this.appName = appName;
        this.listener = listener;
        promptUser();
    }

    private static final String REMIND_TO_REVIEW_LATER_COUNTER = "remindToReviewLaterCounter";
    private static final String PROMPT_TO_REVIEW_NEVER = "promptToReviewNever";
    private static final int TIMES_BEFORE_PROMPT = 2;
    private static final int MODE_PRIVATE = 0;
    private ReviewPromptListener listener;
    private String appName;
    private String sharedPrefName;
    private Activity activity;
    private String urlToAppStore;

    /**
     * Public, so it can run again later; each call that finds the never flag unset counts as one
     * more check toward the threshold.
     */
    public void promptUser() {
        if (!appropriateToPrompt()) {
            listener.done();
        }else {
            LayoutInflater li = LayoutInflater.from(activity);
            View view = li.inflate(R.layout.feedback_dialog, null);
            TextView tv = (TextView) view.findViewById(R.id.changelogtext);
            tv.setText("Please help us improve " + appName + "\nby leaving a review!");
            tv.requestLayout();
            view.requestLayout();

            AlertDialog.Builder reviewDialogBuilder = new AlertDialog.Builder(activity)
                .setTitle("Please review " + appName)
                .setView(view)
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        storeNeverShowAgainFlag();
                        listener.done();
                    }
                }).setPositiveButton("Review Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The flag is stored before leaving for the store, so coming back to the
                        // app does not bring the prompt up again.
                        storeNeverShowAgainFlag();
                        showAppStore();
                        listener.done();
                    }
                }).setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        resetRemindLaterCounter();
                        listener.done();
                    }
                });
            AlertDialog dialog = reviewDialogBuilder.create();
            // A cancel, such as the back key, is treated like Later, so leaving without a choice
            // still resets the counter and still calls done().
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    resetRemindLaterCounter();
                    listener.done();
                }
            });
            dialog.show();
        }
    }

    private void storeNeverShowAgainFlag() {
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefName, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putBoolean(PROMPT_TO_REVIEW_NEVER, true);
        prefEditor.commit();
    }

    private void resetRemindLaterCounter() {
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefName, MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt(REMIND_TO_REVIEW_LATER_COUNTER, 0);
        prefEditor.commit();
    }

    private boolean appropriateToPrompt() {
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefName, MODE_PRIVATE);
        boolean isNever = sharedPref.getBoolean(PROMPT_TO_REVIEW_NEVER, false);
        // The && short-circuits, so once the never flag is set the counter is no longer touched.
        // With TIMES_BEFORE_PROMPT at 2 and a fresh counter of 0, successive checks return 1, 2, 3
        // and the dialog first appears on the third; after Later it takes three more checks.
        return !isNever && getCountSinceLastPrompt() > TIMES_BEFORE_PROMPT;
    }

    /**
     * Reads, increments and commits the counter before returning it, so asking the question is
     * itself a state change; commit() writes synchronously.
     */
    private int getCountSinceLastPrompt() {
        SharedPreferences sharedPref = activity.getSharedPreferences(sharedPrefName, MODE_PRIVATE);
        int numberOfChecksSinceLaterWasPressed = sharedPref.getInt(REMIND_TO_REVIEW_LATER_COUNTER, 0);
        numberOfChecksSinceLaterWasPressed++;
        SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt(REMIND_TO_REVIEW_LATER_COUNTER, numberOfChecksSinceLaterWasPressed);
        prefEditor.commit();
        return numberOfChecksSinceLaterWasPressed;
    }

    public void showAppStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlToAppStore));
        activity.startActivity(intent);
    }
}
