/*
 * Receives raw touches on the game screen, offers each first to an optional extra listener and
 * otherwise feeds it to a gesture detector. Long presses and single taps are matched against the
 * controller's button rectangles in a fixed order. A match opens settings, summaries, charts or
 * history, or calls skipTrack. A tap that hits no button goes to the handler of the current phase.
 */
package com.calnozo.fhp.game.flow;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.game.phase.BasePlayer;
import com.calnozo.fhp.game.phase.PhaseType;

/**
 * Routes touches on the game screen to the gesture detector.
 */
public final class TouchHandler implements View.OnTouchListener {
	GameController controller;
	public View.OnTouchListener extraTouchListener = null;
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public final boolean onDown(MotionEvent e) {
			return true; /* Get all events */
		}

		// On info it sets flag 4 before opening settings; on the kitty it sets flag 2048 and then
		// wakes the controller. With the overlay shown, it calls skipTrack with -1 for the suit
		// bar and 1 for the trick box.
		@Override
		public final void onLongPress(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			
			if (controller.infoRect.contains(x, y)) {
				controller.setFlags(4);
				
				controller.activity.openSettings(controller.state.isSandbox());
			} else if (controller.renderer.isInfoShown() && controller.kittyRect.contains(x, y)) {
				controller.setFlags(2048);
				controller.wake();
			} else if (controller.renderer.isOverlayShown()) {
				if (controller.suitBarRect.contains(x, y)) {
					controller.activity.skipTrack(-1);	
				} else if (controller.trickBoxRect.contains(x, y)) {
					controller.activity.skipTrack(1);
				}
			}
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			
			// Checks run in this order, so earlier buttons win where areas overlap. A tap matching
			// no button goes to the current phase.
			if (controller.infoRect.contains(x, y)) {
				controller.openSummary();
			} else if (controller.renderer.isInfoShown() && controller.kittyRect.contains(x, y)) {
				controller.openInformation();
			} else if (controller.renderer.isOverlayShown() && controller.trickBoxRect.contains(x, y)) {
				// The chart opens only when at least one round tally exists.
				if (!controller.state.tallies.isEmpty()) controller.openChart();
			} else if (controller.renderer.isOverlayShown() && controller.suitBarRect.contains(x, y)) {
				// Deal needs a recorded trick and either the ENDDEAL phase or historyEnabled.
				if (!controller.state.trickIds.isEmpty()
						&& (controller.state.getPhase() == PhaseType.ENDDEAL || controller.historyEnabled)) controller.openTrickHistory();
			} else if (controller.fullscreen
					&& (controller.leftCorner.contains(x, y) || controller.rightCorner.contains(x, y))) {
				// In fullscreen either corner acts as back.
				controller.handleBack();
			} else {
				// phase indexes controller.phases; a negative value means no phase, so the tap is
				// dropped.
				int index = controller.state.phase;
				if (index >= 0) {
					BasePlayer phase = controller.phases[index];
					phase.onTap(x, y);
				}
			}
			return true;
		}
	};
	
	private GestureDetector gestureDetector;

	public TouchHandler(Context context, GameController controller) {
		this.controller = controller;
		gestureDetector = CompatUtils.createGestureDetector(context, gestureListener);
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		// The extra listener sees each event first; only events it does not consume reach the
		// detector.
		boolean consumed = extraTouchListener != null && extraTouchListener.onTouch(v, e);
		if (!consumed) {
			gestureDetector.onTouchEvent(e);
		}
		// Always returns true so the view keeps delivering the rest of the gesture.
		return true;
	}
}
