/*
 * Dialog button listener that holds an EnrolmentUpdateTask but takes no action on any button
 * click.
 */
package net.pelrevex.display4.activities;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final EnrolmentUpdateTask updateTask;
    
	NoOpClickListener(EnrolmentUpdateTask updateTask) {
		this.updateTask = updateTask;
	}
	@Override
	public void onClick(DialogInterface dlg, int button) {
		
	}
	
}
