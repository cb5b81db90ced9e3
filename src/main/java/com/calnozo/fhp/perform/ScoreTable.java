package com.calnozo.fhp.perform;

import android.content.Context;

import com.calnozo.fhp.R;

import java.util.ArrayList;
import java.util.List;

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
		List<PlayerInfo> entries = (List<PlayerInfo>) GameSummary.readFile(context, table.fileName, R.string.file_scores);
		if (entries != null)
			table.entries = entries;
		return table;
	}

	public final boolean save(final Context context) {
		return GameSummary.writeFile(context, fileName, entries, R.string.file_scores);
	}

	public final PlayerInfo getEntry(int pos) {
		return entries.get(pos);
	}

	public final int getItemCount() {
		return entries.size();
	}
}
