/*
 * Shows a yes/no dialog and passes the user's answer back to the game controller. run builds and
 * shows the dialog. A button click or a cancel stores the answer under this object's lock and then
 * wakes the controller, which reads the answer through getChoice. Until an answer arrives,
 * getChoice returns null.
 */
package com.calnozo.fhp.game.flow;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;

final class ChoiceDialog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable {

	private GameActivity activity;
	private int messageId;
	private boolean cancelable;

	private GameController.DialogButton choice;

	public ChoiceDialog(GameActivity activity, int messageId) {
		this.activity = activity;
		this.messageId = messageId;
		this.cancelable = true;
	}

	/*-- RUNNABLE METHODS --*/

	/** {@inheritDoc} */
	@Override
	public final void run() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
		dialogBuilder.setTitle(null);
		dialogBuilder.setMessage(this.messageId);
		dialogBuilder.setPositiveButton(R.string.confirmYes, this);
		dialogBuilder.setNegativeButton(R.string.confirmNo, this);
		// A cancel, such as the back key, is reported through onCancel as NEGATIVE. Without this,
		// only the two buttons can close the dialog.
		if (this.cancelable) {
			dialogBuilder.setOnCancelListener(this);
		} else {
			dialogBuilder.setCancelable(false);
		}

		AlertDialog dialog = dialogBuilder.show();
		this.activity.applyFlagsToDialog(dialog);
	}

	/*-- LISTENER METHODS --*/

	/** {@inheritDoc} */
	@Override
	public final void onCancel(DialogInterface dialog) {
		/* This only happens when setCancelable(true) */
		this.setChoice(GameController.DialogButton.NEGATIVE);
		this.activity.controller.wake();
	}

	/** {@inheritDoc} */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The choice is stored before wake so the woken controller finds it set.
		this.setChoice(GameController.DialogButton.fromCode(which));
		this.activity.controller.wake();
	}

	/*-- CUSTOM METHODS --*/

	public synchronized final GameController.DialogButton getChoice() {
		return this.choice;
	}

	/**
	 * Synchronized with getChoice so a value written from the dialog callbacks is visible to the
	 * controller's thread.
	 */
	private synchronized void setChoice(GameController.DialogButton choice) {
		this.choice = choice;
	}
}
