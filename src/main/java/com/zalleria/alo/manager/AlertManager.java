/*
 * Shows a cancelable notice dialog whose title adds the current star count to the notice text. The
 * two overloads build the same dialog and differ only in whether the message is a string resource
 * id or a literal string. Dismissing the dialog by cancelling it or pressing the cancel button
 * runs cancelJob, and the star shop button runs positiveJob. Either Runnable may be null, and in
 * that case the action only closes the dialog. Because the two bodies are duplicated, a change to
 * the buttons or the title in one overload has to be repeated in the other.
 */
package com.zalleria.alo.manager;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.zalleria.alo.R;

public final class AlertManager {

    public static void showStarErrorMessage(Activity activity, int nStar, int resMessageId, Runnable cancelJob, Runnable positiveJob) {
    	// The title is the notice string, a space, and the popup_currentlystar format filled with
    	// nStar, all in parentheses. For example, with a format of "Stars: %d" and nStar 3, the
    	// title ends in " (Stars: 3)".
    	String title = activity.getString(R.string.popup_notice) + " (" + String.format(activity.getString(R.string.popup_currentlystar), nStar) + ")";
    	// The second setTitle replaces the first, so the dialog shows the composed title.
    	new AlertDialog.Builder(activity)
        	.setTitle(R.string.popup_notice)
            .setTitle(title)
            .setMessage(resMessageId)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // Because setCancelable is true, back-press dismissal arrives here, and it
                        // gets the same cancelJob as the cancel button.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                if(cancelJob != null)
                                		cancelJob.run();

                        }
                })
            .setNegativeButton(R.string.popup_cancel,
                        new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    	                       if(cancelJob != null)
                        		cancelJob.run();                    				}	                    	
                        }
                )
            .setPositiveButton(R.string.popup_starshop,
                        new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        // Runs only from the star shop button; cancelling the
                                        // dialog never triggers it.
                                        if(positiveJob != null)
                                        		positiveJob.run();
                                }
                })
                .show();
    }
    /**
     * Same dialog as the resource-id overload, but the message text is shown exactly as passed in.
     */
    public static void showStarErrorMessage(Activity activity, int nStar, String Message, Runnable cancelJob, Runnable positiveJob) {
    	String title = activity.getString(R.string.popup_notice) + " (" + String.format(activity.getString(R.string.popup_currentlystar), nStar) + ")";
    	new AlertDialog.Builder(activity)
    		.setTitle(R.string.popup_notice)
            	.setTitle(title)
            	.setMessage(Message)
            	.setCancelable(true)
            	.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                    if(cancelJob != null)
                                    		cancelJob.run();

                            }
                    })
                .setNegativeButton(R.string.popup_cancel,
                            new DialogInterface.OnClickListener() {

        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        	                    if(cancelJob != null)
                            		cancelJob.run();                    				
        	                }	                    	
                            }
                    )
                .setPositiveButton(R.string.popup_starshop,
                            new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                            if(positiveJob != null)
                                            		positiveJob.run();
                                    }
                    })
                    .show();
    }
}
