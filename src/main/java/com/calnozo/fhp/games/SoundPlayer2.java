/*
 * Plays a fixed set of sound effects from one SoundPool at a shared volume. The constructor loads
 * the effects. Each enum constant keeps its loaded sound ID and the last stream it started, so
 * that state is shared by all SoundPlayer2 instances. Play calls are silent while volume is 0 or
 * below, and shutdown stops all recorded streams before releasing the pool.
 */
package com.calnozo.fhp.games;

import android.content.Context;
import android.media.SoundPool;

import com.calnozo.common.util.SoundPoolFactory;
import com.calnozo.fhp.R;

public final class SoundPlayer2 {

	private SoundPool pool;
	/**
	 * Starts at 0, so nothing plays until a caller sets it; the same value is used for the left
	 * and right channels.
	 */
	public float volume = 0f;
	
	public SoundPlayer2(Context context) {
		pool = SoundPoolFactory.createSoundPool();
		SoundEffect.load(context, pool);
	}
	
	public enum SoundEffect {
		Deal(	R.raw.se_deal),
		Place(	R.raw.se_place),
		Move(	R.raw.click),
		Pick(	R.raw.pick),
		Discard(R.raw.se_discard),
		Go(		R.raw.se_go),
		Out(	R.raw.se_out01),
		Beep(	R.raw.se_dripwater),
		Trump(	R.raw.trumpfall),
		Oops(	R.raw.oops),
		Wow(	R.raw.wow),
		PrematureOK(R.raw.betgood),
		PrematureFail(R.raw.fail),
		PenRest(R.raw.se_ok),
		AwRest(R.raw.awfleep);
		
		int resId;
		int soundId = 0;
		int streamId = 0;
		SoundEffect(int resId) { this.resId = resId; }
		
		protected final boolean play(SoundPool pool, float volumeRatio, float rate) {
			// Returns false if the effect never loaded or the pool started no stream; the stream
			// ID is kept for stopAll.
			if (soundId != 0 && (streamId = pool.play(soundId, volumeRatio, volumeRatio, 0, 0, rate)) != 0)
				return true;
			else
				return false;
		}
		protected static boolean load(Context context, SoundPool pool) {
			for (SoundEffect se : SoundEffect.values()) {
				// Loading stops at the first failure, leaving later effects at soundId 0, so play
				// skips them.
				se.soundId = pool.load(context, se.resId, 1);
				if (se.soundId == 0)
					return false;
			}
			return true;
		}
		
		protected static void stopAll(SoundPool pool) {
			for (SoundEffect se : SoundEffect.values())
				if (se.streamId != 0) {
					pool.stop(se.streamId);
					se.streamId = 0;
				}
		}
	}
	
	public final boolean playSound(SoundEffect se) {
		return (volume <= 0f) ? false : se.play(pool, volume, 1f);
	}
	
	public final boolean playSoundAt(SoundEffect se, float rate) {
		return (volume <= 0f) ? false : se.play(pool, volume, rate);
	}
	
	public final void stop() {
		SoundEffect.stopAll(pool);
	}
	
	public final void shutdown() {
		SoundEffect.stopAll(pool);
		pool.release();
	}
}
