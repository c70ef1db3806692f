/*
 * Shows a list of four survey interruption actions and turns the chosen one into a local
 * broadcast. Abandon sends a drop-survey event, take appointment opens a second dialog with a
 * date-time picker and sends the picked time, pause sends an interrupt event, and return sends
 * nothing. The dialog changes no survey state itself; whatever receivers are registered for these
 * action strings carry out the action.
 */
package com.lanrolor.surveyengine.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrolor.surveyengine.R;

public class InterruptDialog extends DialogFragment {
    /**
     * The order of these labels must match the case numbers in the switch in onCreateDialog, which
     * picks the action by index.
     */
    private static String[] getActions(Context context) {
        return new String[] {
				context.getString(R.string.interrupt_dialog_abandon_survey),
				context.getString(R.string.interrupt_dialog_take_appointment),
				context.getString(R.string.interrupt_dialog_pause_survey),
				context.getString(R.string.interrupt_dialog_return_survey)
		};
    }

    public InterruptDialog() {

    }

    public static InterruptDialog newInstance() {
        return new InterruptDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.interrupt_dialog_title)
				.setItems(getActions(getContext()), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							/*abandon*/
							case 0:
								Intent intent1 = new Intent("surveyengine-drop-survey-event");
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent1);
								dialog.dismiss();
								break;
							/*take appointment*/
							case 1:
								// The interrupt list is dismissed before the appointment picker is
								// shown, so the two dialogs never overlap. The fragment is detached
								// once the list closes, so its context is kept for the picker.
								final Context context = getContext();
								dialog.dismiss();
								final DateTimePicker picker = new DateTimePicker(context);
								// The minimum is one second before now, so the picker's current
								// time is still a valid choice when the dialog opens.
								picker.setMinDate(System.currentTimeMillis() - 1000);
        						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        						builder.setTitle(R.string.appointment_dialog_title)
									.setView(picker)
									.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
           								@Override
           								public void onClick(DialogInterface dialog, int id) {
											// The action strings are shared with the receivers, so
											// a change here must also be made in their filters.
											Intent intent = new Intent("surveyengine-take-appointment-event");
											intent.putExtra("time", picker.getTime());
											LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
           									dialog.dismiss();
           								}
        							})
        							.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
           								@Override
           								public void onClick(DialogInterface dialog, int id) {
           									dialog.dismiss();
           								}
        							});
								AlertDialog alert = builder.create();
								alert.show();
								break;
							/*pause*/
							case 2:
								Intent intent = new Intent("surveyengine-interrupt-survey-event");
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
								// Clicking an item in a setItems list already closes the dialog,
								// so this case needs no dismiss call.
								break;
							/*return*/
							case 3:
								// Return only closes the list.
								break;
							default:
								break;
						}
					}
				});
        return builder.create();
    }
}
