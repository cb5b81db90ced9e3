package com.calnozo.fhp.games;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.util.DeviceUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.StoreLinks;
import com.calnozo.fhp.perform.AchievementManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*-***********************************************************************
 *	class MusicPlayer
 *
 * Controls the music player.
 *
 *-*/
public final class MusicPlayer
{
// Music database query constants
	private static final String[] VOLUME_NAMES = new String[] { MediaStore.VOLUME_EXTERNAL };
	private static final String[] PLAYLIST_PROJECTION = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
	private static final String[] ALBUM_PROJECTION = new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM };
	private static final String[] TITLE_PROJECTION = new String[] { MediaStore.Audio.Media.TITLE };
	private static final String[] COUNT_PROJECTION = new String[] { "count(*)" };
	
// Members
	Context context;
	private ContentResolver resolver;
	MediaPlayer mediaPlayer;
	private float volume;
	boolean prepared;
	boolean paused, pauseRequested;
	public String currentTrackName;
	private ArrayList<String> trackPaths;
	private int trackIndex;
	private AchievementManager achievements;
	
// Music sources
	private String volumeName;
	private String selection;
	private boolean shuffle;
	
// Constructor
	public MusicPlayer(Context context, AchievementManager achievements, String selection, boolean shuffle, float volume)
	{
	// Cache the application context to prevent memory leaks
		this.context = context.getApplicationContext();
		this.achievements = achievements;
		
	// Initialize
		mediaPlayer = null;
		prepared = false;
		paused = pauseRequested = false;
		currentTrackName = null;
		
	// Initialize state variables
		this.volumeName = null;
		this.selection = null;
		this.shuffle = false;
		
	// Set up resources
		resolver = this.context.getContentResolver();
		
	// Set the player volume
		setVolume(volume);
	
	// Verify music can play
		if (findSource())
		{
		// set the sounds selection
			setSelection(selection, shuffle, true);
		}
	}
	
// Check for playable music files
	public final boolean hasSource()
	{
		return (volumeName != null);
	}
	
// Search through the potential sources looking for at least one
	public final boolean findSource()
	{
	// For each music volume source
		for (String volumeName : VOLUME_NAMES)
		{
		// Check for a music file on the device
			try
			{
			// Get the listing of track names
				Uri trackURI = MediaStore.Audio.Media.getContentUri(volumeName);
				String[] columns = new String[] { MediaStore.Audio.Media.DATA};
				Cursor trackCursor = resolver.query(trackURI, columns, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media._ID + " LIMIT 1");
				boolean foundTrack = (trackCursor != null) && (trackCursor.getCount() > 0);
				if (trackCursor != null)
					trackCursor.close();
					
			// If found, bail immediately
				if (foundTrack)
				{
					this.volumeName = volumeName;
					break;
				}
			// (catch all problems here; some Android devices lack support for some sources)
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
	// Return whether at least one volume source has tracks
		return (volumeName != null);
	}
	
// Provide the list of music selections, as found in the music tracks.
	public final List<String> listSources()
	{
	// Return nothing if no music volume source
		if (volumeName == null)
			return null;
		
	// Generate the listing of track names
		List<String> list = new LinkedList<String>();
		Uri uri;
		Cursor cursor, countCursor;
		
	// (add option to select all tracks)
		list.add("\"'***All***'\"");
		
	// Add any playlists that contain songs
	// Query the playlists contained in the music volume
		uri = MediaStore.Audio.Playlists.getContentUri(volumeName);
		cursor = resolver.query(uri, PLAYLIST_PROJECTION, null, null, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
		// For each playlist
			do
			{
			// Generate URI for tracks in this playlist
				long playlistID = cursor.getLong(0);
				uri = MediaStore.Audio.Playlists.Members.getContentUri(volumeName, playlistID);
			// Check whether the playlist has any tracks
				countCursor = resolver.query(uri, COUNT_PROJECTION, null, null, null);
				if (countCursor.moveToFirst() && (countCursor.getInt(0) > 0))
				{
				// Add this item to the list
					list.add("D" + cursor.getString(1));
				}
				countCursor.close();
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

	// Add any albums that contain tracks
	// Query the albums contained in the music volume
		Uri albumUri = MediaStore.Audio.Albums.getContentUri(volumeName);
		uri = MediaStore.Audio.Media.getContentUri(volumeName);
		cursor = resolver.query(albumUri, ALBUM_PROJECTION, null, null, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
		// For each album
			do
			{
			// Generate URI for tracks in this album
				long albumID = cursor.getLong(0);
			// Check whether the album has any tracks
				countCursor = resolver.query(uri, COUNT_PROJECTION, MediaStore.Audio.Media.ALBUM_ID + "= ?", new String[] { String.valueOf(albumID) }, null);
				if (countCursor.moveToFirst() && (countCursor.getInt(0) > 0))
				{
				// Add this item to the list
					list.add("O" + cursor.getString(1));
				}
				countCursor.close();
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		
		return list;
	}

// Set the selection; pass an empty selection for the entire library
	public final void setSelection(String selection, boolean shuffle, boolean force)
	{
	// Change the filename
		if (force || (shuffle != this.shuffle) || !CompatUtils.equalsNullSafe(this.selection, selection))
		{
			this.selection = selection;
			this.shuffle = shuffle;
			stop();
			loadTracks();
		}
	}
	
// Set the current volume for the music player
	public final void setVolume(float volume)
	{
	// Change the volume
		this.volume = volume;
		if (mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}
	
// Create a list of track paths for playback
	private void loadTracks()
	{
	// Clear the array
		trackPaths = null;
		trackIndex = 0;
		
	// Cannot search without source
		if (volumeName == null)
			return;
		
	// Query the music volume for all track paths
		Cursor cursor = null;
		int trackTally = 0;
		int toastMessage = 0;
		
	// List the track paths in the selected playlist, if desired
		String[] projection = new String[] { MediaStore.Audio.Media.DATA};
		if (selection.startsWith("D"))
		{
			toastMessage = R.string.playlistTrackNoneError;
			long playlistID = findPlaylistId(selection.substring(1));
			if (playlistID != 0)
			{
			// Select URI and query parameters
				String sortColumn = shuffle ? "random()" : MediaStore.Audio.Playlists.Members.PLAY_ORDER;
				Uri trackUri = MediaStore.Audio.Playlists.Members.getContentUri(volumeName, playlistID);
				
			// Query the list of track paths
				cursor = resolver.query(trackUri, projection, null, null, sortColumn);
			}
		}

	// List the track paths of the selected album, if desired
		else if (selection.startsWith("O"))
		{
			toastMessage = R.string.albumTrackNoneError;
			long albumId = findAlbumId(selection.substring(1));
			if (albumId != 0)
			{
			// Select URI and query parameters
				String sortColumn = shuffle ? "random()" : (MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE);
				Uri trackUri = MediaStore.Audio.Media.getContentUri(volumeName);
				
			// Query the list of track paths
				cursor = resolver.query(trackUri, projection, MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[] { String.valueOf(albumId) }, sortColumn);
			}
		}
		if (cursor != null)
			trackTally = cursor.getCount();

	// If no valid playlist tracks found, list all track paths on the device
		if (trackTally <= 0)
		{
		// Close playlist results, if any
			if (cursor != null)
				cursor.close();
			
		// Select URI and query parameters
			Uri trackUri = MediaStore.Audio.Media.getContentUri(volumeName);
			String sortColumn = shuffle ? "random()" : (MediaStore.Audio.Media.ALBUM + "," + MediaStore.Audio.Media.TRACK + "," + MediaStore.Audio.Media.TITLE);
			
		// Query list of track paths
			cursor = resolver.query(trackUri, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, sortColumn);
			if (cursor != null)
				trackTally = cursor.getCount();

		// Add popup message for no music tracks on device, or bad playlist
			Resources res = context.getResources();
			String message = null;
			if (trackTally <= 0)
			{
				message = res.getString(R.string.trackNoneMsg);
			}
			else if (toastMessage != 0)
			{
			// Add the playlist/album name to the message
				String selectionText = selection.substring(1);
				message = res.getString(toastMessage, selectionText) + " " + res.getText(R.string.defaultTracks);
			}
			
		// Show any message
			if (message != null)
				CustomToast.showToast(context, message, Toast.LENGTH_LONG);
		}
		
	// Copy the list of all track paths
		if (trackTally > 0)
		{
			trackPaths = new ArrayList<String>(trackTally);
			cursor.moveToFirst();
			do
			{
				String trackPath = cursor.getString(0);
				// (only add existing files)
				if (DeviceUtils.IS_QNX || new File(trackPath).isFile())
					trackPaths.add(trackPath);
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

// Find the playlist ID which matches the specified name
// (watch out for bad Android query results erroring out here)
// (returns zero if not found)
	private long findPlaylistId(String playlistName)
	{
		long playlistID = 0;
		Cursor cursor = null;
		try
		{
		// Query the playlist
			String[] columns;
			Uri playlistURI = MediaStore.Audio.Playlists.getContentUri(volumeName);
			columns = new String[] { MediaStore.Audio.Playlists._ID};
			cursor = resolver.query(playlistURI, columns, MediaStore.Audio.Playlists.NAME + " = ?", new String[] { playlistName }, null);
			if (cursor.moveToFirst())
				playlistID = cursor.getLong(0);
		}
		catch (Exception e)
		{
		}
		if (cursor != null)
			cursor.close();

	// Return playlist ID found, if any
		return playlistID;
	}

// Find the album ID which matches the specified name
// (watch out for bad Android query results erroring out here)
// (returns zero if not found)
	private long findAlbumId(String albumName)
	{
		long albumId = 0;
		Cursor cursor = null;
		try
		{
		// Query the album
			String[] columns;
			Uri albumURI = MediaStore.Audio.Albums.getContentUri(volumeName);
			columns = new String[] { MediaStore.Audio.Albums._ID};
			cursor = resolver.query(albumURI, columns, MediaStore.Audio.Albums.ALBUM + " = ?", new String[] { albumName }, null);
			if (cursor.moveToFirst())
				albumId = cursor.getLong(0);
		}
		catch (Exception e)
		{
		}
		if (cursor != null)
			cursor.close();

	// Return album ID found, if any
		return albumId;
	}

// Play the soundfile
	public final boolean start()
	{
		synchronized (this)
		{
		// Try finding a playable track, in case other apps are removing files
			while (trackPaths != null)
			{
			// Check for any available tracks
				int trackTally = trackPaths.size();
				if (trackTally <= 0)
					break;
				
			// Play the current selection
			// (drop the track if it could not start)
				try
				{
				// Free player resources before allocating another
					stop();
					
				// (adjust for bounds)
					if (trackIndex >= trackTally)
						trackIndex = 0;
					else if (trackIndex < 0)
						trackIndex = (trackTally - 1);
					
			// Select the resource path and playback stream type
					String trackPath = trackPaths.get(trackIndex);
					achievements.advance(AchievementManager.Achievement2.MusFan);
					
			// Get the track title, if available from the system library
			// (use the track name as fallback if track title not found)
					Uri titleURI = MediaStore.Audio.Media.getContentUri(volumeName);
					Cursor cursor = resolver.query(titleURI, TITLE_PROJECTION, MediaStore.Audio.Media.DATA + " = ?", new String[] { trackPath }, null);
					String trackTitle = null;
					if (cursor.moveToFirst())
						trackTitle = cursor.getString(0).trim();
					cursor.close();
					if (trackTitle == null)
					{
						int start = trackPath.lastIndexOf(File.separatorChar);
						start = (start >= 0) ? (start + 1) : 0;
						int end = trackPath.lastIndexOf('.');
						end = (end >= start) ? end : trackPath.length();
						trackTitle = trackPath.substring(start, end);
					}
					currentTrackName = trackTitle;

			// Start playing the soundfile asynchronously
					mediaPlayer = new MediaPlayer();
					StoreLinks.setStreamType(mediaPlayer, AudioManager.STREAM_MUSIC);
					try
					{
					// (ignore failures to clear the display)
						mediaPlayer.setDisplay(null);
					}
					catch (Exception e)
					{
					}
					mediaPlayer.setDataSource(trackPath);
					mediaPlayer.setOnPreparedListener(preparedListener);
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setVolume(volume, volume);
					mediaPlayer.setLooping(false);
					mediaPlayer.prepareAsync();
					
			// Return success once the track is being prepared
					return true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
			// Remove the corrupted track from the path list
					trackPaths.remove(trackIndex);
				}
			}
			
			return false;
		}
	}
	
// Initialize the audio player after being asynchronously prepared for playback
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public final void onPrepared(MediaPlayer player)
		{
		// Double check it's the current player (might not be if player was released)
			if (player == mediaPlayer)
			{
			// (acknowledge player is ready to go)
				prepared = true;
			// Do not start the player if paused!
				if (!paused)
				{
				// Start playing the music
					mediaPlayer.start();
					showTrackName();
				}
			}
		// Otherwise release the stale player
			else
			{
				showTrackName();
				player.release();
				currentTrackName = null;
			}
		}
	};

// Show the track name now on-screen
	final void showTrackName()
	{
	// Show message when track name is found
		if (currentTrackName != null)
		{
			String message = context.getResources().getString(R.string.startTrackMsg, currentTrackName);
			CustomToast.showToast(context, message, Toast.LENGTH_SHORT);
		}
	}
	
// Play the next track when the current one finishes
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public final void onCompletion(MediaPlayer player)
		{
		// Double check it's the current player (might not be if player was released)
			currentTrackName = null;
			if (player == mediaPlayer)
			{
			// Play another track after the current track ends
				skip(1);
			}
		}
	};

// Pause/resume playing the soundfile
	public final synchronized void pause()
	{
		pausePlayer();
	}
	
	private synchronized void pausePlayer()
	{
		pauseRequested = paused = true;
		if ((mediaPlayer != null) && prepared && mediaPlayer.isPlaying())
			mediaPlayer.pause();
	}
	
	public final synchronized void resume()
	{
		resumePlayer();
	}
	
	private synchronized void resumePlayer()
	{
		pauseRequested = paused = false;
		if ((mediaPlayer != null) && prepared)
		{
			mediaPlayer.start();
		}
		else
		{
			start();
		}
	}
	
// Skip audio track if possible
	public final void skip(int trackChange)
	{
		synchronized(this)
		{
		// Change to the next track
			trackIndex += trackChange;
			while (!start() && (trackPaths != null) && !trackPaths.isEmpty())
				trackIndex = Math.min(trackIndex, trackPaths.size() - 1);
		}
	}
	
// Stop audio playback and free the audio player
	private synchronized void stop()
	{
	// Only bother trying to stop if loaded
		if (mediaPlayer != null)
		{
			final MediaPlayer player = mediaPlayer;
		// Detach the player immediately
			mediaPlayer = null;
			if (player.isPlaying())
				player.stop();
		// Reset and release the player on a background thread
			new Thread()
			{
				@Override
				public final void run()
				{
				// Run at the lowest priority
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
					try
					{
						player.reset();
						player.release();
					}
					catch (Exception e)
					{
					}
				}
			}.start();
		}
		currentTrackName = null;
		prepared = false;
	}
	
// Stop audio playback and free the audio player
	public final synchronized void stopPlayback()
	{
	// Only bother trying to stop if loaded
		if (mediaPlayer != null)
			stop();
	}
	
}
