/*
 * Stores game state as a map of Serializable items in the app's private files. Each save writes an
 * int header of 0 and then the map, through object serialization, gzip and the AES cipher in turn.
 * loadGame unwraps these layers in reverse, rejects any header above 0, and deletes the file on
 * any failure. listSaves finds files named G<digits>.sav and builds a SavedGameInfo for each
 * through readSummary, which rebuilds a GameState; unreadable files are dropped and deleted. The
 * static put/get helpers pack cards, rank sets and number lists into short arrays under map keys.
 * Every change to the set of files is announced by a broadcast.
 */
package com.calnozo.fhp.saved;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.calnozo.common.util.CompatUtils;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.data.PlayingCard;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.RankList;
import com.calnozo.fhp.data.Constants;
import com.calnozo.fhp.game.flow.GameState;
import com.calnozo.fhp.games.AesCipher;
import com.calnozo.fhp.hand.Player2;
import com.calnozo.fhp.hand.PlayerScore;
import com.calnozo.fhp.hand.PlayerType;
import com.calnozo.fhp.hand.ai.AiPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Methods related to loading and saving encrypted games.
 */
public final class SavedGameStore {

    // Placeholder: supply the real 16-byte key.
    protected static final byte[] cipherKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Accepts only names such as G123.sav, the form newSaveFileName produces, so other files in
     * the directory are never listed.
     */
    private final static FilenameFilter savedFileFilter = new FilenameFilter(){

		@Override
		public boolean accept(File dir, String filename) {
			return filename.matches("^G[0-9]+\\.sav$");
		}
    };

	private AesCipher cipher;

	/** Context used for file access and resources */
	protected Context context;


	public SavedGameStore(Context context) {
		this.context = context;
		// One cipher instance serves both the encrypting stream in saveGame and the decrypting
		// stream in loadGame.
		this.cipher = new AesCipher(cipherKey, null);
	}

	/**
	 * Returns a string used as saved game file name.
	 * The string is composed of a timestamp.
	 */
	public static String newSaveFileName() {
		// The name is "G" plus the current time in milliseconds plus ".sav", which matches
		// savedFileFilter.
		StringBuilder sb = new StringBuilder("G");
		sb.append(System.currentTimeMillis());
		sb.append(".sav");
		return sb.toString();
	}

    /**
     * Saves the game as a binary file.
     */
    public final boolean saveGame(String fileName, Map<String, Serializable> items) {

        ObjectOutputStream outputStream = null;
        FileOutputStream fileStream = null;
        boolean success = false;

        try {

            // MODE_PRIVATE replaces any existing file of that name, so saving under an old name
            // overwrites that save.
            fileStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // Layers wrap outward from the file: cipher, then gzip, then object stream. loadGame
            // must open them in the same nesting.
            outputStream = new ObjectOutputStream(new GZIPOutputStream(
                    cipher.encryptStream(fileStream)));

            // Write 'header' data
            outputStream.writeInt(0);

            // Write the item map
            outputStream.writeObject(items);

            // Closing finishes the gzip trailer and flushes buffered output, so the game counts
            // as saved only once it returns.
            outputStream.close();
            // Set only after close has returned, since the data is complete on disk only then.
            success = true;
            CustomToast.showMessage(context, R.string.toast_game_saved);
            notifyListChanged(context); // Also when overwriting existing file
        } catch (Exception e) {
            // Any failure, including a throw from the first close, skips the toast and broadcast
            // and leaves success false.
            e.printStackTrace();
            CustomToast.showError(context, e,
                    R.string.toast_error_saving_game, R.string.application_name);
        }

        // Closing again after the try is harmless once closed; on a failure it releases the
        // file, which is then incomplete, and the method reports false.
        if (null != outputStream) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        } else if (null != fileStream) {
            try {
                fileStream.close();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Restores a saved game.
     */
    public final Map<String, Serializable> loadGame(String fileName) {

        Map<String, Serializable> restored = null;
        ObjectInputStream inputStream = null;
        FileInputStream fileStream = null;

        try {
            fileStream = context.openFileInput(fileName);
            inputStream = new ObjectInputStream(new GZIPInputStream(
                    cipher.decryptStream(fileStream)));

            // Only header 0 or lower is read. A higher value aborts with a message naming that
            // value and the supported 0.
            int versionNumber = inputStream.readInt();
            if (versionNumber > 0)
            	throw new IOException(context.getResources().getString(
                    R.string.error_unsupported_file_format, 
                    context.getResources().getString(
                            R.string.application_name),
                    versionNumber, 0));


            // Object is serialized as a map of zero or more objects
            Object restoredObject = inputStream.readObject();
            // A stored object that is not a Map fails this cast. That ClassCastException is caught
            // below like any other error.
            restored = (Map<String, Serializable>) restoredObject;

        } catch (Exception e) {
            // A missing file, a bad decrypt, a gzip error, a rejected header or a failed cast all
            // end here. The file is deleted, the list broadcast is sent, and restored stays null.
            e.printStackTrace();
            CustomToast.showError(context, e,
                    R.string.toast_error_restoring_game,
                    R.string.application_name);

            // Delete corrupted file
            context.deleteFile(fileName);
            notifyListChanged(context);
        }

        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (Exception e2) {
            }
        } else if (null != fileStream) {
            try {
                fileStream.close();
            } catch (Exception e2) {
            }
        }
        // Null means the load failed and the file has already been removed.
        return restored;
    }
    
    /** 
     * Returns saved game data or null on error. 
     */
    private SavedGameInfo readSummary(String fileName) {
    	// On failure loadGame has already shown the error and deleted the file.
    	Map<String, Serializable> items = loadGame(fileName);
		if (null == items)
			return null;
		
    	// The rebuilt game supplies the times, settings and counters copied below.
    	GameState game = new GameState(context, Constants.Stage.RESTORED, -1, fileName, items);
    	SavedGameInfo info = new SavedGameInfo();
    	Resources resources = context.getResources();
    	
    	StringBuilder playerDescription = new StringBuilder();
    	// Player names are joined in index order with " - ". Three players give "A - B - C".
    	for (int i = 0; i < GameConstants.ITEM_COUNT; i++) {
    		if (i > 0)
        		playerDescription.append(" - ");
    		
    		PlayerType type = Player2.loadType(items, i);
    		String name = PlayerScore.loadName(items, i);
    		// Computer players get a description from AiPlayer. Humans with a null or empty name
    		// get the default name. Any other type keeps its stored name.
    		if (type.isComputer()) {
    			name = AiPlayer.describe(resources, type, name);
    		}
    		else if (PlayerType.HUMAN == type) {
    			// Default player name? 
    			if (CompatUtils.isNullOrEmpty(name))
    				name = resources.getString(R.string.player_default_name);
    		}
    	    playerDescription.append(name);
    	}
    	info.title = playerDescription;
    	// playerSummary comes from the settings' changes, while the player names go into title.
    	info.playerSummary = game.settings.describeChanges(resources);
    	info.startedTime = game.matchTime;
    	info.savedTime = game.timeStamp;
    	// variant, stage and round carry dealCount, phase and trickCount, and the adapter sorts and
    	// displays them under these names.
    	info.variant = game.dealCount;
    	info.stage = game.phase;
    	info.round = game.trickCount;
    	info.fileName = fileName;
    	
    	return info;
    }

    /** 
     * Returns true if the delete operation succeeded false if failed.
     * @param context Application context
     * @param fileName The file name of the saved game.
     */
    public static boolean deleteGame(Context context, String fileName) {
        // The broadcast is sent only when a file was actually removed.
        boolean ok = context.deleteFile(fileName);
        if (ok) {
            notifyListChanged(context);
        }
        return ok;
    }
    
    /**
     * Returns a list of recoverable saved game files.
     */
    public static List<SavedGameInfo> listSaves(Context context) {
        // When the directory listing returns null, null is returned to the caller rather than an
        // empty list.
        String fileList[] = context.getFilesDir().list(savedFileFilter);
        if (null == fileList)
        	return null;

        List<SavedGameInfo> result = new ArrayList<SavedGameInfo>(Math.max(1, fileList.length));
        // One store, and so one cipher, reads every file.
        SavedGameStore store = new SavedGameStore(context);
         
        for (String fileName : fileList) {
        	SavedGameInfo info = store.readSummary(fileName);
        	// readSummary returns null only after loadGame failed, and loadGame has already
        	// deleted the file, so this delete repeats that step.
        	if (null == info) {
        		// Error reading saved game, delete saved game and skip
        		context.deleteFile(fileName);
        	}
        	else {
        		result.add(info);
        	}
        }
    	return result;
    }

	/**
	 * Any Number is accepted and narrowed: a stored Long 5L gives 5. A missing key or a non-number
	 * gives defaultValue.
	 */
	public static int getInt(Map<String, Serializable> items, String name, int defaultValue) {
        Serializable obj = items.get(name);
        if (null != obj && obj instanceof Number)
            return ((Number) obj).intValue();
        return defaultValue;
    }

	/**
	 * Unlike getInt, a missing or non-numeric entry yields 0, with no caller-chosen default.
	 */
	public static long getLong(Map<String, Serializable> items, String name) {
        Serializable obj = items.get(name);
        if (null != obj && obj instanceof Number)
            return ((Number) obj).longValue();
        return 0;
    }

	/**
	 * Only a Boolean counts. Anything else, including a missing key, gives defaultValue.
	 */
	public static boolean getBoolean(Map<String, Serializable> items, String name, boolean defaultValue) {
        Serializable obj = items.get(name);
        if (null != obj && obj instanceof Boolean)
            return ((Boolean) obj).booleanValue();
        return defaultValue;
    }
	
    /**
     * Walks the list once with an iterator, storing each card's value as a short.
     */
    public static void putCards(Map<String, Serializable> items, String key, List<PlayingCard> cards) {
        int count = cards.size();
        short[] cardValues = new short[count];
        Iterator<PlayingCard> iter = cards.iterator();
        for (int i = 0; i < count; i++)
            cardValues[i] = (short) iter.next().value;
        items.put(key, cardValues);
    }


	/**
	 * Appends to cards without clearing it. A missing key leaves the list unchanged, while a
	 * non-short[] value fails the cast.
	 */
	public static void getCards(Map<String, Serializable> items, String key, List<PlayingCard> cards) {
		short[] cardValues = (short[]) items.get(key);
		if (null != cardValues) {
	        for (short cv : cardValues)
	        	cards.add(PlayingCard.ofValue(cv));
		}
	}
	
	/**
	 * Each suit becomes a bit mask with bit r set for rank ordinal r. Ordinals 0 and 3 give 0b1001
	 * = 9.
	 */
	public static void putRanks(Map<String, Serializable> items, String key, RankList[] suitRanks) {
        short[] rankValues = new short[suitRanks.length];
        for (int i = 0; i < GameConstants.SUIT_COUNT; i++) {
            RankList rankList = suitRanks[i];
            int val = 0;
            for (Rank r : rankList.ranks)
                val |= (1 << r.ordinal());
            rankValues[i] = (short) val;
        }
        items.put(key, rankValues);
	}

	public static void getRanks(Map<String, Serializable> items, String key,
			RankList[] suitRanks) {
		short[] rankValues = (short[]) items.get(key);
		if (null != rankValues) {
            // Each listed suit is cleared and refilled. Bits are scanned low to high and each rank
            // is inserted at the front, so 9 becomes [ordinal 3, ordinal 0], highest first.
            for (int i = 0, len = rankValues.length; i < len; i++) {
                RankList rankList = suitRanks[i];
                int val = rankValues[i];
                rankList.ranks.clear();
            	
                // A zero mask leaves that suit's list empty.
                if (0 != val) {
	            	for (int r = 0; val != 0; r++, val >>>= 1) {
	                    if (0 != (1 & val)) {
	                        rankList.ranks.add(0, Rank.fromOrdinal(r));
	                    }
	            	}
                }
            }
		}
	}

	/**
	 * The cast keeps the low 16 bits, so only values from -32768 to 32767 come back unchanged.
	 */
	public static void putShorts(Map<String, Serializable> items, String key, int[] values) {
        int count = values.length;
        short[] vals = new short[values.length];
        for (int i = 0; i < count; i++)
        	vals[i] = (short)values[i];
        items.put(key, vals);
	}

	/**
	 * Copies the shorter of the two lengths and returns that count. A stored length of 5 into an
	 * array of 3 copies 3; a missing key returns 0 and leaves values untouched.
	 */
	public static int getShorts(Map<String, Serializable> items, String key, int[] values) {
		short[] storedValues = (short[]) items.get(key);
		if (null == storedValues)
			return 0;

		int dim = Math.min(storedValues.length, values.length);
		for (int i = 0; i < dim; i++)
			values[i] = storedValues[i];
		return dim; 
	}

    /**
     * Expects an int[] under the key, whereas putShorts and putNumbers store short[].
     */
    public static int getInts(Map<String, Serializable> items, String key, int[] values) {
		int[] storedValues = (int[]) items.get(key);
		if (null == storedValues)
			return 0;

		int dim = Math.min(storedValues.length, values.length);
        System.arraycopy(storedValues, 0, values, 0, dim);
        return dim;
    }

	/**
	 * shortValue narrows each number to 16 bits, the same range rule as putShorts.
	 */
	public static void putNumbers(Map<String, Serializable> items, String key,
			List<? extends Number> numberList) {
        short[] values = new short[numberList.size()];
        int count = 0;
        for (Number n : numberList) {
        	values[count++] = n.shortValue();
        }
        items.put(key, values);		
	}

	/**
	 * Appends as Integers without clearing numberList, and does nothing when the key is missing.
	 */
	public static void getNumbers(Map<String, Serializable> items, String key,
			List<Integer> numberList) {
		short[] values = (short[]) items.get(key);
		if (null != values) {
            for (int value : values) {
            	numberList.add(Integer.valueOf(value));
            }
		}
	}

	/**
	 * Same as deleteGame, but a null name returns false without touching any file.
	 */
	public static boolean deleteGameChecked(Context context, String fileName) {
	    if (fileName != null) {
	    	if (context.deleteFile(fileName)) {
	            notifyListChanged(context);
	            return true;
	    	}
	    }
	    return false;
	}
	
    private static void notifyListChanged(Context context) {
        // Notify the change, for example to update activities
        Intent intent = new Intent("com.calnozo.fhp.action.LIST_MODIFIED");
        context.sendBroadcast(intent); 
    }


}
