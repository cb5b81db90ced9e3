/*
 * Holds the game rule and interface options as keyed option objects, offers them in a fixed order
 * through iteration, and turns selected indices into the values the game reads: a Scorer instance,
 * mode, level and speed numbers, a Rank and several flags. State lives only in the option objects;
 * entries is the one list used for iteration, change detection, description and persistence.
 * Instances come from load, which applies values from a private file, or from fromMap, which
 * applies a caller's map and falls back to the file when the map has no usable version. Stored
 * keys carry a "TW." prefix plus a "TW.VERS" entry, which keeps them apart from other keys in a
 * shared map.
 */
package com.calnozo.fhp.start;

import android.content.Context;
import android.content.res.Resources;

import com.calnozo.common.option.ArrayIterator;
import com.calnozo.common.option.BooleanOption;
import com.calnozo.common.option.Option;
import com.calnozo.common.option.ResIdOption;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.data.Rank;
import com.calnozo.fhp.data.Scorer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Tweaks implements Iterable<Option> {

	enum HandStyle {
		/**
		 * Ordinal order matters because it is the index scoreStyle stores: Original is 0, Avondale
		 * 1 and Modern 2.
		 */
		Original(Scorer.OriginalHand.class), Avondale(Scorer.DefaultScorer.class), Modern(Scorer.OpenScorer.class);

		private Class<? extends Scorer> ruleClass;

		private HandStyle(final Class<? extends Scorer> ruleClass) {
			this.ruleClass = ruleClass;
		}

		static Scorer create(final int ordinal) {
			final HandStyle[] choices = values();
			// Out-of-range input falls back to Original, e.g. 5 or -1 both give index 0.
			final int index = (ordinal < 0 || ordinal >= choices.length) ? 0 : ordinal;
			try {
				// Reflection needs an accessible no-argument constructor. On any failure the trace
				// is printed and null is returned, so getRules can return null.
				return choices[index].ruleClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	public static final class ModeOption {
		public static final int MODE_ONE = 1;
		public static final int MODE_TWO = 2;
		public static final int MODE_THREE = 3;
		public static final int MODE_FOUR = 4;

		/**
		 * Entry i is the value for option index i, so index 0 maps to MODE_ONE and index 3 to
		 * MODE_FOUR.
		 */
		private static final int[] values = { ModeOption.MODE_ONE, ModeOption.MODE_TWO, ModeOption.MODE_THREE, ModeOption.MODE_FOUR };

		protected ModeOption() {
		}

		public static int[] getValues() {
			// A copy is returned, so callers cannot change the shared table.
			return values.clone();
		}
	}

	public static final class LevelOption {
		public static final int LEVEL_LOW = 1;
		public static final int LEVEL_MEDIUM = 2;
		public static final int LEVEL_HIGH = 3;

		private static final int[] values = { LevelOption.LEVEL_LOW, LevelOption.LEVEL_MEDIUM, LevelOption.LEVEL_HIGH };

		protected LevelOption() {
		}

		public static int[] getValues() {
			return values.clone();
		}
	}

	public static final class SpeedOption {
		public static final int SPEED_SLOW = 1;
		public static final int SPEED_MEDIUM = 2;
		public static final int SPEED_FAST = 3;

		private static final int[] values = { SpeedOption.SPEED_SLOW, SpeedOption.SPEED_MEDIUM, SpeedOption.SPEED_FAST };

		protected SpeedOption() {
		}

		public static int[] getValues() {
			return values.clone();
		}
	}

	public static final class FlagChip extends BooleanOption {
		/**
		 * Text appended by describeChanges when this flag differs from its default.
		 */
		int summaryResId;

		public FlagChip(String key, int nameResId, int summaryResId, int iconResId, boolean atInit) {
			super(key, nameResId, iconResId, atInit);
			this.summaryResId = summaryResId;
		}
	}

	public static final class TextChip extends ResIdOption {
		/**
		 * Parallel to the option set: textIds[i] is the short text for choice i, used by getText
		 * and describeChanges.
		 */
		int[] textIds;

		public TextChip(String key, int nameResId, int iconResId, int index, int[] optionSet, int[] textIds) {
			super(key, nameResId, iconResId, index, optionSet);
			this.textIds = textIds;
		}

		public final CharSequence getText(final Resources res, final int value) {
			return res.getText(textIds[value]);
		}
	}

	/**
	 * Default index is Modern's ordinal, 2. The three entries follow HandStyle order, since
	 * getRules passes the index straight to HandStyle.create.
	 */
	private TextChip scoreStyle = new TextChip("SC", 2131624367, 2131296490, HandStyle.Modern.ordinal(), new int[] {
			//@formatter:off
					2131624422, 2131624418, 2131624419, 
			}, new int[] { 
					2131624421, 2131624417, 2131624420,
			}); //@formatter:on

	/**
	 * Default index is MODE_ONE - 1 = 0, which getAiLevelValue maps back to MODE_ONE. The four
	 * entries match the four ModeOption values.
	 */
	private TextChip aiLevel = new TextChip("AP", 2131624356, 2131296479, ModeOption.MODE_ONE - 1, new int[] { 
			//@formatter:off
					2131623991, 2131623989, 2131623986, 2131623992, 
			}, new int[] {
					2131623990, 2131623988, 2131623987, 2131623993, 
			}); //@formatter:on

	/**
	 * Stored index is the level value minus one, so LEVEL_LOW starts at index 0.
	 */
	private TextChip jokerLevel = new TextChip("JL", 2131624359, 2131296482, LevelOption.LEVEL_LOW - 1, new int[] { 
			//@formatter:off
					2131624127, 2131624129, 2131624130,
			}, new int[] {
					2131624126, 2131624128, 2131624131, 
			}); //@formatter:on

	private TextChip ownerLevel = new TextChip("OW", 2131624358, 2131296481, SpeedOption.SPEED_SLOW - 1, new int[] { 
			//@formatter:off
					2131624121, 2131624124, 2131624120, 
			}, new int[] {
					2131624122, 2131624123, 2131624125, 
			}); //@formatter:on

	public FlagChip optionRedeal = new FlagChip("OR", 2131624364, 2131624347, 2131296487, false);

	public FlagChip optionFlush = new FlagChip("FL", 2131624357, 2131624342, 2131296480, false);
	public FlagChip optionMatch = new FlagChip("M7", 2131624360, 2131624343, 2131296483, false);
	public FlagChip optionSlide = new FlagChip("SL", 2131624365, 2131624348, 2131296488, false);

	private FlagChip rankFlag = new FlagChip("RK", 2131624368, 2131624350, 2131296491, false);
	public FlagChip optionSkip = new FlagChip("SK", 2131624366, 2131624349, 2131296489, false);
	public FlagChip optionNoJoker = new FlagChip("NJ", 2131624362, 2131624345, 2131296485, false);
	public FlagChip optionNoLead = new FlagChip("NL", 2131624363, 2131624346, 2131296486, false);
	public FlagChip optionTurn = new FlagChip("TR", 2131624361, 2131624344, 2131296484, false);

	protected FlagChip undoFlag = new FlagChip("FU", 2131624026, 2131624022, 2131296321, false);
	protected FlagChip clearFlag = new FlagChip("CL", 2131624025, 2131624021, 2131296320, false);
	protected FlagChip autoCollectFlag = new FlagChip("AC", 2131624024, 2131624020, 2131296319, false);
	/**
	 * The only flag in entries whose default is true, so describeChanges marks it with '-' when it
	 * is turned off.
	 */
	public FlagChip taFlag = new FlagChip("TA", 2131624027, 2131624023, 2131296322, true);

	/**
	 * Read by the game rules and the AI but offered nowhere: no row, not persisted, always off.
	 */
	public final FlagChip noBonusSetting = new FlagChip("NB", 0, 0, 0, false), holdTopCards = new FlagChip("HT", 0, 0, 0, false),
			jokersWild = new FlagChip("JW", 0, 0, 0, false);

	/**
	 * All options, in display and persistence order.
	 */
	protected Option[] entries = new Option[] {
		//@formatter:off
				scoreStyle, aiLevel, jokerLevel, ownerLevel, optionRedeal, optionFlush, optionSlide, optionMatch,
				rankFlag, optionSkip, optionNoJoker, optionNoLead, optionTurn,
				undoFlag, clearFlag, autoCollectFlag, taFlag,
		}; //@formatter:on

	/**
	 * Instances come only from load or fromMap.
	 */
	private Tweaks() {
	}

	/**
	 * @return true if any option differs from its default value.
	 */
	public final boolean hasChanges() {
		// Stops at the first changed entry. The three flags outside entries are never checked.
		for (final Option entry : this.entries) {
			if (!entry.getValue().equals(entry.getDefaultValue())) // changed
				return true;
		}
		return false;
	}

	/**
	 * List non-default settings.
	 * @param res the Resources instance to get non-default selections.
	 * @return CharSequence listing user options that are not at default value.
	 */
	public final CharSequence describeChanges(final Resources res) {
		// Builds a space-separated list in entries order. Example: with optionFlush on and taFlag
		// off, the flush summary comes first, then a space, then '-' and the ta summary.
		StringBuilder changes = new StringBuilder();
		for (Option entry : entries) {
			if (entry instanceof FlagChip) {
				final FlagChip flag = (FlagChip) entry;
				// The clear flag is left out while undo is enabled.
				if (entry == clearFlag && undoFlag.getBooleanValue())
					continue;
				final boolean isSet = flag.getBooleanValue();
				if (isSet != (Boolean) flag.getDefaultValue()) {
					if (changes.length() > 0)
						changes.append(' ');
					if (!isSet)
						changes.append('-');
					changes.append(res.getText(flag.summaryResId));
				}
			} else if (entry instanceof TextChip) { //@formatter:off
				// Owner level is left out while redeal is on, and joker level while no-joker is
				// on.
				if ((entry == ownerLevel   && optionRedeal.getBooleanValue()) 
				 || (entry == jokerLevel   && optionNoJoker.getBooleanValue()))
					continue;
				final TextChip text = (TextChip) entry;
				final int index = text.getIntValue();
				// A non-default choice shows its short text; e.g. scoreStyle at index 0 instead of
				// 2 shows textIds[0].
				if (index != (Integer) text.getDefaultValue()) {
					if (changes.length() > 0)
						changes.append(' ');
					changes.append(text.getText(res, index));
				}
			} //@formatter:on
		}
		return changes;
	}

	@Override
	public final Iterator<Option> iterator() {
		// Iteration covers only entries, so the three flags outside it never reach iterating
		// callers.
		return new ArrayIterator<Option>(entries);
	}

	public final Scorer getRules() {
		return HandStyle.create(scoreStyle.getIntValue());
	}

	public final int getAiLevelValue() {
		// Maps the stored index to a ModeOption value, e.g. index 2 gives MODE_THREE, which is 3.
		return ModeOption.getValues()[aiLevel.getIntValue()];
	}

	public final int getJokerLevelValue() {
		return LevelOption.getValues()[jokerLevel.getIntValue()];
	}

	public final int getOwnerLevelValue() {
		return SpeedOption.getValues()[ownerLevel.getIntValue()];
	}

	public final Rank getRankSetting() {
		// With the flag on the setting is ACE, otherwise JACK.
		if (rankFlag.getBooleanValue())
			return Rank.ACE;
		return Rank.JACK;
	}

	public final boolean isUndoAllowed() {
		return undoFlag.getBooleanValue();
	}

	public final boolean isClearAllowed() {
		return clearFlag.getBooleanValue();
	}

	public final boolean isAutoCollect() {
		return autoCollectFlag.getBooleanValue();
	}

	public final boolean isHelpShown() {
		return taFlag.getBooleanValue();
	}

	/**
	 * Persist options in file.
	 * 
	 * @param context the context
	 */
	public final boolean save(final Context context) {
		boolean result = false;
		ObjectOutputStream stream = null;
		try {
			// This file is not compressed, and loadFromFile reads it without GZIP to match.
			stream = new ObjectOutputStream(context.openFileOutput("Tweaks.dat", Context.MODE_PRIVATE));
			final Map<String, Serializable> map = new HashMap<String, Serializable>();
			putValues(map);
			stream.writeObject(map);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.showError(context, e, 2131624233, 2131624416);
		}
		// A close failure is reported only when the write had succeeded, so one failure never
		// shows two messages.
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (result != false) {
					CustomToast.showError(context, e, 2131624233, 2131624416);
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Write current values into the map.
	 * 
	 * @param map a map to which settings will be written
	 */
	public final void putValues(final Map<String, Serializable> map) {
		// Version 0 is the only version restoreValues applies; anything above 0 is refused.
		map.put("TW.VERS", 0);
		for (final Option entry : entries)
			map.put("TW." + entry.getKey(), entry.getValue());
	}
	/**
	 * Set values from map.
	 * 
	 * @param map the previous values
	 * @return true if values were restored
	 */
	private boolean restoreValues(final Context context, final Map<String, Serializable> map) {
		final Serializable version = map.get("TW.VERS");
		// A missing or non-Integer version means nothing is applied and false is returned.
		if ((version != null) && (version instanceof Integer)) {
			int ver = (Integer) version;
			// A newer version shows an error and applies none of the values.
			if (ver > 0) {
				CustomToast.showError(context, 2131624232, 2131624416, ver, ver);
				return false;
			}
			for (Option entry : entries) {
				final Serializable value = map.get("TW." + entry.getKey());
				if (value != null)
					try {
						// A value that makes trySetValue throw is skipped, so the remaining
						// entries are still restored, and the method still returns true.
						entry.trySetValue(value);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			return true;
		}
		return false;
	}

	public final static Tweaks load(final Context context) {
		// Starts from defaults, so a missing file leaves every option at its initial value.
		Tweaks tweaks = new Tweaks();
		tweaks.loadFromFile(context);
		return tweaks;
	}

	public final static Tweaks fromMap(final Context context, final Map<String, Serializable> map) {
		Tweaks tweaks = new Tweaks();
		// The file is read only when the map has no acceptable version, e.g. a map without
		// "TW.VERS" or with a version above 0.
		if (!tweaks.restoreValues(context, map))
			tweaks.loadFromFile(context);
		return tweaks;
	}

	@SuppressWarnings("unchecked")
	private void loadFromFile(final Context context) {
		FileInputStream file = null;
		ObjectInputStream input = null;
		try {
			// A missing file is ignored silently. Other errors show a message, and options that
			// were not yet restored keep their defaults.
			file = context.openFileInput("Tweaks.dat");
			input = new ObjectInputStream(file);
			Map<String, Serializable> map = (Map<String, Serializable>) input.readObject();
			restoreValues(context, map);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, 2131624231, 2131624416);
			e.printStackTrace();
		}
		// Without the wrapper, the file stream is closed on its own.
		if (file != null) {
			try {
				(input != null ? input : file).close();
			} catch (Exception e) {
			}
		}
	}

}
