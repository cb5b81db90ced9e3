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
	GameController screen;
	public View.OnTouchListener extraTouchListener = null;
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public final boolean onDown(MotionEvent e) {
			return true; /* Get all events */
		}

		@Override
		public final void onLongPress(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			
			if (screen.infoRect.contains(x, y)) {
				screen.setFlags(4);
				
				screen.activity.openSettings(screen.state.isSandbox());
			} else if (screen.renderer.isInfoShown() && screen.kittyRect.contains(x, y)) {
				screen.setFlags(2048);
				screen.wake();
			} else if (screen.renderer.isOverlayShown()) {
				// Long presses on the deal and next buttons scroll back and forward by one.
				if (screen.suitBarRect.contains(x, y)) {
					screen.activity.skipTrack(-1);	
				} else if (screen.trickBoxRect.contains(x, y)) {
					screen.activity.skipTrack(1);
				}
			}
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			
			// Checks run in this order, so earlier buttons win where areas overlap. A tap matching
			// no button goes to the current phase's layout.
			if (screen.infoRect.contains(x, y)) {
				screen.openSummary();
			} else if (screen.renderer.isInfoShown() && screen.kittyRect.contains(x, y)) {
				screen.openInformation();
			} else if (screen.renderer.isOverlayShown() && screen.trickBoxRect.contains(x, y)) {
				// Next needs at least one tally.
				if (!screen.state.tallies.isEmpty()) screen.openChart();
			} else if (screen.renderer.isOverlayShown() && screen.suitBarRect.contains(x, y)) {
				// Deal needs a recorded trick and either the ENDDEAL phase or dealEnabled.
				if (!screen.state.trickIds.isEmpty()
						&& (screen.state.getPhase() == PhaseType.ENDDEAL || screen.historyEnabled)) screen.openTrickHistory();
			} else if (screen.flipEnabled
					&& (screen.leftCorner.contains(x, y) || screen.rightCorner.contains(x, y))) {
				screen.handleBack();
			} else {
				int index = screen.state.phase;
				// A negative phase drops the tap.
				if (index >= 0) {
					BasePlayer layout = screen.phases[index];
					layout.onTap(x, y);
				}
			}
			return true;
		}
	};
	
	private GestureDetector gestureDetector;

	public TouchHandler(Context c, GameController screen) {
		this.screen = screen;
		gestureDetector = CompatUtils.createGestureDetector(c, gestureListener);
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		// The extra listener sees every event first, and any event it consumes never reaches the
		// gesture detector.
		boolean consumed = extraTouchListener != null && extraTouchListener.onTouch(v, e);
		if (!consumed) {
			gestureDetector.onTouchEvent(e);
		}
		// Always claims the event so the view keeps delivering the rest of each gesture.
		return true;
	}
}
