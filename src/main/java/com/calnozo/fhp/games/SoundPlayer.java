package com.calnozo.fhp.games;

import android.content.Context;
import android.content.res.Resources;

import java.util.Iterator;
import java.util.List;

/**
 * Plays a list of sound resources one after another on a worker thread. onPlaybackFinished is
 * called once at the end, whether playback completed, stopped or failed.
 */
public abstract class SoundPlayer {
	
	protected int streamType;
	protected float volume;
	protected float baseVolume;
	protected PlaybackListener listener;
	protected Resources resources;
	private boolean playing = false;
	private PlayerThread playerThread;
	
	protected SoundPlayer(Context context, int streamTypeId, PlaybackListener playbackListener) {
		this.resources = context.getResources();
		this.streamType = streamTypeId;
		listener = playbackListener;
	}
	
	public static SoundPlayer create(Context context, int streamTypeId, float volume, PlaybackListener playbackListener) {
		SoundPlayer player = new MediaSoundPlayer(context, streamTypeId, playbackListener);
		
		player.setVolume(volume); 

		return player;
	}


	public final synchronized void setVolume(float volume) {
		// baseVolume is fixed at 1; only volume reaches the players.
		baseVolume = 1;
		this.volume = volume;
    }
	
	public final void play(int[] soundResources) {
		// The list still playing, if any, ends as if stopped.
		stop();
		playerThread = new PlayerThread(soundResources);
		playerThread.start();
    }

	
	public final void stop() {
		if (playerThread != null) {
			// The flag is set before the interrupt, so the waiting thread sees it when its wait
			// ends.
			playerThread.stopRequested = true;
			playerThread.interrupt();
		}
	}
	


	protected abstract List<Player2> createPlayers(int[] soundResources);

	/**
	 * State is read under the item's monitor. Subclasses must change it and call notify under that
	 * same monitor to wake PlayerThread.
	 */
	protected abstract static class Player2 {
		
		protected PlayerState state = PlayerState.INIT;
		
		protected abstract void play();
		
		public abstract void stop();
		
		public final synchronized PlayerState getState() {
			return state;
		}
		
	}
	
	/**
	 * Order matters: PlayerThread uses compareTo, so COMPLETE and ERROR must stay after PREPARED.
	 */
	protected enum PlayerState {
		INIT,
		PREPARING,
		PREPARED,
		COMPLETE,
		ERROR
	}
	

	public interface PlaybackListener {
		public void onPlaybackFinished();
	}
	
	protected final class PlayerThread extends Thread {
		 private int[] soundIds;
		 // Each thread has its own flag, so a stop meant for one list never reaches another.
		 volatile boolean stopRequested;
		 
	      public PlayerThread(int[] soundIds) {
	    	  this.soundIds = soundIds;
	      }
	      
	      @Override
	      public final void run() {
				Player2 player = null;
    			// Items are created and prepared on this thread. Resources that fail to prepare
    			// are already dropped, so the list may be empty.
    			List<Player2> players = createPlayers(soundIds);
	    	    Iterator<Player2> it = players.iterator();
		        
	    		while (!stopRequested && it.hasNext()) {
		    		player = it.next();
		    		boolean error = false;
	        		do {
			    		PlayerState state = player.getState();
			    		// Any state at or past PREPARED ends the wait. ERROR skips the item
			    		// without playing it.
			    		if (state.compareTo(PlayerState.PREPARED) >= 0) {
			    			if (state == PlayerState.PREPARED) {
			    				player.play();
		            			do {
		            	    		state = player.getState();
		                			if (state.compareTo(PlayerState.COMPLETE) >= 0) {
		    	                		player.stop();
		    	            	        // Set to null so the final stop below does not run twice
		    	            	        // on a finished item.
		    	            	        player = null;
		    	            	        break;
		                			}
			    					if (error = waitForPlayer(player, state)) break;
		                		} while (true);
			    			}
			    			break;
			    		}
					if (error = waitForPlayer(player, state)) break;
	        		} while (true);
	        		// stop was requested while waiting
	        		if (error) break;
				}
				if (player != null) {
	                player.stop();
	            }
	        	if (SoundPlayer.this.listener != null) {
	        		SoundPlayer.this.listener.onPlaybackFinished();
	        	}
	      }
	        
	        
	        /**
	         * Waits only while the item is still in the state the caller saw, so a change made
	         * since is not missed. Wakes on notify, on interrupt or spuriously. The caller re-checks
	         * the state; the result is true only when a stop was requested.
	         */
	        private boolean waitForPlayer(Player2 player, PlayerState seen) {
				synchronized (player) {
					try {
						if (player.state == seen)
							player.wait();
					} catch (InterruptedException e) {
					}
				}
				return stopRequested;
	        }

	   };

	
}
