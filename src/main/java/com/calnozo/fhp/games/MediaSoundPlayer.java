/*
 * Implements SoundPlayer with one MediaPlayer per sound resource. createPlayers prepares each
 * resource asynchronously and keeps only items whose setup succeeded, so the returned list can be
 * shorter than the input. Each item moves through PlayerState as MediaPlayer callbacks fire. Every
 * transition calls notify under the item's lock, so the SoundPlayer thread waiting on that item
 * wakes and re-checks the state.
 */
package com.calnozo.fhp.games;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import com.calnozo.fhp.data.StoreLinks;

import java.util.ArrayList;
import java.util.List;

final class MediaSoundPlayer extends SoundPlayer {

	public MediaSoundPlayer(Context context, int streamTypeId, PlaybackListener playbackListener) {
		super(context, streamTypeId, playbackListener);
	}

	@Override
	public final List<SoundPlayer.Player2> createPlayers(int[] soundResources) {
		// Resource order is kept, and a failed item's player is released at once. For example,
		// three ids where the second cannot be opened give a two-item list.
		List<SoundPlayer.Player2> players = new ArrayList<SoundPlayer.Player2> (soundResources.length);
		for (int soundResourceId : soundResources) {
			MediaPlayerItem item = new MediaPlayerItem();
			if (item.prepare(soundResourceId)) {
				players.add(item);
			} else {
				item.mediaPlayer.release();
			}
		}
		return players;
	}
	
    final class MediaPlayerItem extends Player2 implements OnCompletionListener, OnErrorListener, OnPreparedListener {
        private MediaPlayer mediaPlayer;

        public MediaPlayerItem() {
            this.mediaPlayer = new MediaPlayer();
        }

        /**
         * Returns false when the resource cannot be opened or configured. The caller then releases
         * and drops the item.
         */
        public final boolean prepare(int soundResourceId) {
        	if (mediaPlayer == null) return false;
        	AssetFileDescriptor afd = null; 
            try {
            	afd = resources.openRawResourceFd(soundResourceId);
                if (afd == null) return false;
                // reset returns the player to idle, which setDataSource requires.
                this.mediaPlayer.reset();
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // afd is nulled after closing so the catch block does not close it a second time.
                afd.close();
                // already closed
                afd = null;
                
    	        StoreLinks.setStreamType(this.mediaPlayer, streamType);
        		try {
				    this.mediaPlayer.setDisplay(null);
        		} 
        		catch (Exception e) {
        			// not fatal, suppress error
        		}
                // The same volume, from SoundPlayer.setVolume, is used for both channels.
                this.mediaPlayer.setVolume(volume, volume);
                // The listeners are set before prepareAsync so the prepared event cannot be missed.
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                this.mediaPlayer.prepareAsync();
    			state = PlayerState.PREPARING;
                return true;
            } catch(Exception e) {
            	e.printStackTrace();
                try {
                	if (afd != null) {
                		afd.close();
                	}
                } 
	        	catch (Exception e2) {
	        		// not fatal, suppress error
	        	}
                return false;
            }
        }
        
		@Override
		public final synchronized void onPrepared(MediaPlayer mp) {
			state = PlayerState.PREPARED;
			notify();
		}
        
		@Override
		public final synchronized void onCompletion(MediaPlayer mp) {
			state = PlayerState.COMPLETE;
			notify();
		}
        
		@Override
		public final synchronized boolean onError(MediaPlayer mp, int what, int extra) {
			state = PlayerState.ERROR;
			notify();
			// Returning true tells MediaPlayer the error is handled, so it does not also call
			// onCompletion.
			return true; // error handled.
		}

        @Override
        protected final void play() {
            if (this.mediaPlayer != null) {
            	// The completion listener is attached only here, so COMPLETE can follow only a
            	// play call.
            	this.mediaPlayer.setOnCompletionListener(this);
        		this.mediaPlayer.start();
            } 
        }

		@Override
		public final void stop() {
            // Only stops playback; the MediaPlayer is not released here.
            if (this.mediaPlayer != null) {
            	this.mediaPlayer.stop();
            } 
			
		}

    }

}
