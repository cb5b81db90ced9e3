/*
 * Shows a short loading toast and lets later screens dismiss it. showDialog posts the toast to the
 * UI thread. If dismiss runs before that post executes, it sets dismissPending, and the toast is
 * never shown.
 */
package com.calnozo.fhp.games;

import android.app.Activity;
import android.widget.Toast;

import com.calnozo.common.widget.CustomToast;

public final class LoadingDialogHelper {

    protected static boolean dismissPending = false;
	protected static CustomToast currentDialog = null;
	
	private static void cancelCurrent(boolean setPending) {
		if (currentDialog!=null) {
			currentDialog.cancel();
			currentDialog=null;
		} else if (setPending)
			dismissPending = true;
	}
	
	public static void dismiss() {
		cancelCurrent(true);
	}
		
	public static void showDialog(final Activity activity, final int msgTextId) {
		cancelCurrent(false);
		dismissPending = false;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!dismissPending) {
					currentDialog = CustomToast.makeToast(activity, msgTextId, Toast.LENGTH_SHORT);
					currentDialog.show();
				}
			}
		});
	}
}
