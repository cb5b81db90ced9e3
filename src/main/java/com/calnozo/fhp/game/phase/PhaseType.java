package com.calnozo.fhp.game.phase;

import com.calnozo.fhp.R;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;

import java.lang.reflect.Constructor;

/*
 *	PhaseType.java
 *
 *	Bridge between phase management in GameActivity and the implementation of particular game phases.
 *	Each phase implementation is created reflectively from its class.
 */
public enum PhaseType {

	/**
	 * fromIndex maps ordinals back to these constants, so reordering them changes which phase an
	 * index yields.
	 */
	DEAL(DealingPhase.class, R.string.round_name_deal),
	BID(BidPhase.class, R.string.round_name_bid),
	KITTY(CardPlayPhase.class, R.string.round_name_kitty),
	/**
	 * DISCARD reuses the KITTY name resource.
	 */
	DISCARD(PlayTurn.class, R.string.round_name_kitty),
	PLAY(TrickPlayer.class, R.string.round_name_play),
	ENDDEAL(RoundResultPhase.class, R.string.round_name_summary),
	DEALACHV(AchievementPhase.class, R.string.round_name_summary),
	ENDSESS(AwardPopup.class, R.string.round_name_winner);


	private Class<? extends BasePlayer> phaseClass = null;
	public int nameId = 0;				//resource id of game phase name

	PhaseType(Class<? extends BasePlayer> cls, int nameId) {
		phaseClass = cls;
		this.nameId = nameId;
	}

	public final BasePlayer create(GameActivity activity, GameController controller, GameState roundState, TableRenderer renderer) {
		if (phaseClass != null)
			try {
				// Every phase class must declare a constructor with exactly these four parameter
				// types, in this order.
				Constructor<? extends BasePlayer> ctor = phaseClass.getDeclaredConstructor(GameActivity.class, GameController.class, GameState.class, TableRenderer.class);
				return ctor.newInstance(activity, controller, roundState, renderer);
			}
			catch (Exception e) {
				// On any failure the stack trace is printed and null is returned, so callers must
				// handle null.
				e.printStackTrace();
			}
		return null;
	}

	//	Maps an ordinal back to its phase type, or null if out of range
	public static PhaseType fromIndex(int i) {
		PhaseType[] types = values();
		return (i >= 0 && i < types.length) ? types[i] : null;
	}

}
