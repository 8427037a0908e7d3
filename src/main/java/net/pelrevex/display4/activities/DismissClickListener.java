/*
 * Dialog button listener that holds an EnrolmentUpdateTask reference and does nothing itself when
 * clicked.
 */
package net.pelrevex.display4.activities;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
	final EnrolmentUpdateTask updateTask;
    
	DismissClickListener(EnrolmentUpdateTask updateTask) {
		this.updateTask = updateTask;
	}
	@Override
	public void onClick(DialogInterface dlg, int button) {

	}
	
}
