/*
 * Base for a trick-playing phase: the constructor stores the activity, controller, shared round
 * state and table renderer, and takes the card animator from that renderer, so the renderer must
 * not be null. Subclasses must implement playTrick; the tap, settings, save, restore and reset
 * hooks are optional, and onTap by default only asks the controller for a redraw.
 */
package com.calnozo.fhp.game.phase;

import com.calnozo.common.Keep;
import com.calnozo.fhp.config.AppSettings;
import com.calnozo.fhp.game.GameActivity;
import com.calnozo.fhp.game.animation.CardAnimator;
import com.calnozo.fhp.game.animation.TableRenderer;
import com.calnozo.fhp.game.flow.GameController;
import com.calnozo.fhp.game.flow.GameState;

import java.io.Serializable;
import java.util.Map;

@Keep
public abstract class BasePlayer
{
	protected GameController gameControl;
	protected GameActivity activity;
	protected GameState roundState;
	protected TableRenderer trickView;
	protected CardAnimator cardView;
	
	/**
	 * Passed as the second argument of playEffectAt and indexed by the winning seat, so with three
	 * entries the seat index must be 0, 1 or 2.
	 */
	protected static final float[] WEIGHTS =
	{
		(float)Math.sqrt(0.5),
		1f,
		(float)Math.sqrt(2),
	};
	
	public BasePlayer(
			final GameActivity activity,
			final GameController gameControl,
			final GameState roundState,
			final TableRenderer trickView)
	{
		this.activity = activity;
		this.gameControl = gameControl;
		this.roundState = roundState;
		this.trickView = trickView;
		this.cardView = trickView.animator;
	}
	
	public abstract boolean playTrick();

	public void onTap(float x, float y)
	{
		gameControl.requestRedraw();
	}
	
	public void applySettings(AppSettings settings)
	{
	}
	
	public void saveState(
			Map<String, Serializable> roundData)
	{
	}
	
	public void restoreState(
			Map<String, Serializable> roundData)
	{
	}
	
	public void resetTrick()
	{
	}
}
