/*
 * Dialog button listener that opens MainActivity from the update task's activity, with NEW_TASK
 * and CLEAR_TASK set so the current task is cleared and MainActivity starts a fresh one.
 */
package net.pelrevex.display4.activities;

import android.content.DialogInterface;
import android.content.Intent;

class GoToMainClickListener implements DialogInterface.OnClickListener {
	final EnrolmentUpdateTask updateTask;
    
	GoToMainClickListener(EnrolmentUpdateTask updateTask) {
		this.updateTask = updateTask;
	}
	@Override
	public void onClick(DialogInterface dlg, int button) {
		Intent intent = new Intent(updateTask.activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		updateTask.activity.startActivity(intent);
	}
	
}
