package com.calnozo.fhp.perform;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;
import com.calnozo.fhp.config.AppSettings;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Achievement counts, kept in Achievements.dat as a plain serialized map from the achievement
 * name to its Record. The methods are synchronized: the UI, the game loop and the music player
 * call them from their own threads.
 * <p>
 * increment and setBit return 0 when nothing changed, 1 for a first count (saved, not shown), 2
 * for progress worth showing, and 3 when the target is reached with this count.
 */
public final class AchievementManager {

	/**
	 * Declaration order matters: awards are shown highest ordinal first, repeatable medals come
	 * before the single trophies. ReadPages and UsedCompSkills only hold bits for Reader and
	 * Experim; they have no name or icon and are never shown.
	 */
	public enum Achievement2 {
		//@formatter:off
		Enthus(R.string.ach_enthus, R.string.ach_enthus_desc, R.string.ach_enthus_hint, R.drawable.icn_ach_enth, 10, true),
		Commander(R.string.ach_commander, R.string.ach_commander_desc, R.string.ach_commander_hint, R.drawable.icn_ach_cmd, 10, true),
		Frust(R.string.ach_frust, R.string.ach_frust_desc, R.string.ach_frust_hint, R.drawable.icn_ach_fru, 10, true),
		Explorer(R.string.ach_explorer, R.string.ach_explorer_desc, R.string.ach_explorer_hint, R.drawable.icn_ach_expl, 5, true),
		Expert(R.string.ach_expert, R.string.ach_expert_desc, R.string.ach_expert_hint, R.drawable.icn_ach_exprt, 5, true),
		Negativist(R.string.ach_negativist, R.string.ach_negativist_desc, R.string.ach_negativist_hint, R.drawable.icn_ach_neg, 3, true),
		Generous(R.string.ach_generous, R.string.ach_generous_desc, R.string.ach_generous_hint, R.drawable.icn_ach_genr, 3, false),
		Perfect(R.string.ach_perfect, R.string.ach_perfect_desc, R.string.ach_perfect_hint, R.drawable.icn_ach_pfct, 5, false),
		Miser(R.string.ach_miser, R.string.ach_miser_desc, R.string.ach_miser_hint, R.drawable.icn_ach_mis, 3, false),
		Trickst(R.string.ach_trickst, R.string.ach_trickst_desc, R.string.ach_trickst_hint, R.drawable.icn_ach_trks, 1, false),
		NilMast(R.string.ach_nilmast, R.string.ach_nilmast_desc, R.string.ach_nilmast_hint, R.drawable.icn_ach_opn, 1, false),
		Slammer(R.string.ach_slammer, R.string.ach_slammer_desc, R.string.ach_slammer_hint, R.drawable.icn_ach_slm, 1, false),
		Experim(R.string.ach_experim, R.string.ach_experim_desc, R.string.ach_experim_hint, R.drawable.icn_ach_expm, 3, false),
		Reader(R.string.ach_reader, R.string.ach_reader_desc, R.string.ach_reader_hint, R.drawable.icn_ach_rdr, 6, false),
		MusFan(R.string.ach_musfan, R.string.ach_musfan_desc, R.string.ach_musfan_hint, R.drawable.icn_ach_mfn, 1, false),
		Triumph(R.string.ach_triumph, R.string.ach_triumph_desc, R.string.ach_triumph_hint, R.drawable.icn_ach_trmp, 1, false),
		Genius(R.string.ach_genius, R.string.ach_genius_desc, R.string.ach_genius_hint, R.drawable.icn_ach_gens, 1, false),
		ReadPages(0, 0, 0, 0, 0, false),
		UsedCompSkills(0, 0, 0, 0, 0, false);
		//@formatter:on

		public final int nameId;
		/** 0: no banner, the description is shown as a toast. */
		public final int descriptionId;
		public final int hintId;
		public final int iconId;
		public final long target;
		private final boolean repeatable;

		private Achievement2(int nameId, int descriptionId, int hintId, int iconId, long target, boolean repeatable) {
			this.nameId = nameId;
			this.descriptionId = descriptionId;
			this.hintId = hintId;
			this.iconId = iconId;
			this.target = target;
			this.repeatable = repeatable;
		}

		/**
		 * @return true for a medal that is earned again at every multiple of the target, false
		 *         for a trophy earned once
		 */
		public final boolean isRepeatable() {
			return repeatable;
		}
	}

	public static final class Record implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The count, or the bits of a holder. */
		public long value;
		/** When the target was last reached, 0 if never. */
		public long unlockTime;
		/** False while an unlock waits to be submitted. */
		public boolean notified = true;
		/** Left out of the achievement list. */
		public boolean hidden;
	}

	private final Context context;
	private final Map<Achievement2, Record> records = new EnumMap<Achievement2, Record>(Achievement2.class);

	public AchievementManager(Context context, AppSettings settings) {
		this.context = context;
		loadFromFile();
	}

	public synchronized final Record getRecord(Achievement2 achievement) {
		return records.get(achievement);
	}

	private Record obtain(Achievement2 achievement) {
		Record record = records.get(achievement);
		if (record == null) {
			record = new Record();
			records.put(achievement, record);
		}
		return record;
	}

	public synchronized final boolean isComplete(Achievement2 achievement) {
		final Record record = records.get(achievement);
		return record != null && record.value >= achievement.target;
	}

	/**
	 * @return true for an achievement that belongs in the list: not a bit holder, not dismissed
	 */
	public synchronized final boolean isShown(Achievement2 achievement) {
		final Record record = records.get(achievement);
		return achievement.iconId != 0 && (record == null || !record.hidden);
	}

	/**
	 * Count one more.
	 * 
	 * @return 0 to 3, see the class comment
	 */
	public synchronized final int increment(Achievement2 achievement) {
		final Record record = obtain(achievement);
		if (record.hidden || (!achievement.isRepeatable() && record.value >= achievement.target))
			return 0;
		record.value++;
		return level(achievement, record);
	}

	/**
	 * Set one bit in a holder; the number of bits set becomes the count of the target.
	 * 
	 * @return 0 to 3, see the class comment
	 */
	public synchronized final int setBit(Achievement2 holder, int bit, Achievement2 target) {
		final Record bits = obtain(holder);
		final Record record = obtain(target);
		final long mask = 1L << bit;
		if ((bits.value & mask) != 0 || record.hidden || record.value >= target.target)
			return 0;
		bits.value |= mask;
		record.value = Long.bitCount(bits.value);
		return level(target, record);
	}

	private int level(Achievement2 achievement, Record record) {
		if (record.value % achievement.target == 0) {
			record.unlockTime = System.currentTimeMillis();
			record.notified = false;
			return 3;
		}
		return (record.value == 1) ? 1 : 2;
	}

	/**
	 * Unlock at once. This may run again and again (on every rebuild of a summary, on every
	 * track), so only the first call changes anything, and it saves.
	 * 
	 * @return true if the achievement was not complete before
	 */
	public final boolean advance(Achievement2 achievement) {
		synchronized (this) {
			final Record record = obtain(achievement);
			if (record.value >= achievement.target)
				return false;
			record.value = achievement.target;
			record.unlockTime = System.currentTimeMillis();
			record.notified = false;
		}
		save();
		return true;
	}

	/**
	 * Leave the achievement out of the list, and save.
	 * 
	 * @return true if it was shown before
	 */
	public final boolean dismiss(Achievement2 achievement) {
		synchronized (this) {
			final Record record = obtain(achievement);
			if (record.hidden)
				return false;
			record.hidden = true;
		}
		return save();
	}

	/**
	 * @return true if some unlock waits to be submitted
	 */
	public synchronized final boolean hasPendingUnlocks() {
		for (Map.Entry<Achievement2, Record> entry : records.entrySet()) {
			final Record record = entry.getValue();
			if (!record.notified && record.value >= entry.getKey().target && entry.getKey().iconId != 0)
				return true;
		}
		return false;
	}

	/**
	 * @return true if any achievement has a count
	 */
	public synchronized final boolean hasProgress() {
		for (Map.Entry<Achievement2, Record> entry : records.entrySet()) {
			if (entry.getKey().iconId != 0 && entry.getValue().value > 0)
				return true;
		}
		return false;
	}

	/**
	 * @return the icons of the completed achievements, in declaration order
	 */
	public synchronized final List<Integer> getAchievementIcons() {
		final List<Integer> icons = new ArrayList<Integer>();
		for (Map.Entry<Achievement2, Record> entry : records.entrySet()) {
			final Achievement2 achievement = entry.getKey();
			if (achievement.iconId != 0 && entry.getValue().value >= achievement.target)
				icons.add(achievement.iconId);
		}
		return icons;
	}

	/**
	 * @return the count against the next target, e.g. "3 / 10"
	 */
	public synchronized final CharSequence getProgressText(Achievement2 achievement) {
		final Record record = records.get(achievement);
		final long value = (record == null) ? 0 : record.value;
		long target = achievement.target;
		if (achievement.isRepeatable())
			target *= value / target + ((value % target == 0 && value > 0) ? 0 : 1);
		return context.getResources().getString(R.string.ach_progress, value, target);
	}

	/**
	 * @return the description once complete, otherwise the name with the progress
	 */
	public final CharSequence getDescription(Achievement2 achievement) {
		final Resources res = context.getResources();
		if (achievement.descriptionId != 0 && isComplete(achievement))
			return res.getText(achievement.descriptionId);
		return res.getString(achievement.nameId) + ": " + getProgressText(achievement);
	}

	/**
	 * Persist the records, then tell the other screens.
	 */
	public final boolean save() {
		boolean result = false;
		ObjectOutputStream stream = null;
		try {
			stream = new ObjectOutputStream(context.openFileOutput("Achievements.dat", Context.MODE_PRIVATE));
			final HashMap<String, Record> map = new HashMap<String, Record>();
			synchronized (this) {
				for (Map.Entry<Achievement2, Record> entry : records.entrySet())
					map.put(entry.getKey().name(), entry.getValue());
				stream.writeObject(map);
			}
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.showError(context, e, R.string.err_save_file, R.string.file_achievements);
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (result != false) {
					CustomToast.showError(context, e, R.string.err_save_file, R.string.file_achievements);
					result = false;
				}
			}
		}
		if (result)
			context.sendBroadcast(new Intent("com.calnozo.fhp.action.ACHV_MODIFIED"));
		return result;
	}

	/**
	 * Names no longer known are skipped.
	 */
	@SuppressWarnings("unchecked")
	private void loadFromFile() {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(context.openFileInput("Achievements.dat"));
			final Map<String, Record> map = (Map<String, Record>) input.readObject();
			for (Map.Entry<String, Record> entry : map.entrySet()) {
				try {
					records.put(Achievement2.valueOf(entry.getKey()), entry.getValue());
				} catch (IllegalArgumentException e) {
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_load_file, R.string.file_achievements);
			e.printStackTrace();
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}
}
