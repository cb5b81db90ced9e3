package com.calnozo.fhp.perform;

import android.content.Context;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The best results (at most five, best first) against one opponent skill level, kept in
 * Scores&lt;skill&gt;.dat. PerformActivity inserts and removes the entries.
 */
public class ScoreTable {
	public List<PlayerInfo> entries = new ArrayList<PlayerInfo>();
	private final String fileName;

	private ScoreTable(int skillValue) {
		fileName = "Scores" + skillValue + ".dat";
	}

	@SuppressWarnings("unchecked")
	public static ScoreTable load(final Context context, int skillValue) {
		ScoreTable table = new ScoreTable(skillValue);
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(new GZIPInputStream(context.openFileInput(table.fileName)));
			table.entries = (List<PlayerInfo>) input.readObject();
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_load_file, R.string.file_scores);
			e.printStackTrace();
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return table;
	}

	public final boolean save(final Context context) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			out.writeObject(entries);
			out.close();
			return true;
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_save_file, R.string.file_scores);
			e.printStackTrace();
			return false;
		}
	}

	public final PlayerInfo getEntry(int pos) {
		return entries.get(pos);
	}

	public final int getItemCount() {
		return entries.size();
	}
}
