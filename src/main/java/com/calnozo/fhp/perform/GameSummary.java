package com.calnozo.fhp.perform;

import android.content.Context;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.data.GameConstants;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Running statistics over all finished games, kept in Summary.dat. PerformActivity updates the
 * fields after each game and shows them in its Summary tab.
 */
public class GameSummary implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String FILE_NAME = "Summary.dat";

	public int totalStreak, streakWins, streakLosses;
	public int[] lastScores = new int[GameConstants.ITEM_COUNT];
	public int[] scoreCounts = new int[GameConstants.ITEM_COUNT];
	public int drawTurns;
	// Deals per game; the sentinels are beaten by the first game's count.
	public int minValue = 32767, maxValue = -32768;
	public long timeMin, timeMax;

	public static GameSummary load(final Context context) {
		GameSummary summary = (GameSummary) readFile(context, FILE_NAME, R.string.file_summary);
		return summary != null ? summary : new GameSummary();
	}

	public final boolean save(final Context context) {
		return writeFile(context, FILE_NAME, this, R.string.file_summary);
	}

	/**
	 * Reads the one object of a gzipped file of the performance stores; null when the file is
	 * absent or unreadable (then with the error toast naming the file by labelId).
	 */
	static Object readFile(final Context context, final String fileName, final int labelId) {
		Object result = null;
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new GZIPInputStream(context.openFileInput(fileName)));
			result = input.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_load_file, labelId);
			e.printStackTrace();
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return result;
	}

	static boolean writeFile(final Context context, final String fileName, final Object item, final int labelId) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			out.writeObject(item);
			out.close();
			return true;
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_save_file, labelId);
			e.printStackTrace();
			return false;
		}
	}
}
