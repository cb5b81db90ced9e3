/*
 * Holds the setup for one human seat and two AI seats: the player type chosen for each seat, a
 * text label for each seat, and a range option whose entries are described by those labels.
 * Instances come only from load, which builds defaults from resources and then applies values read
 * from a private gzipped file; save writes them back in the same layout. The entries array is what
 * both directions walk. Values are matched by option key, so array order does not affect the file.
 * Seats are addressed by index 0 to 2 across labelChips and playerChips.
 */
package com.calnozo.fhp.start;

import android.content.Context;
import android.content.res.Resources;

import com.calnozo.common.option.ObjectOption;
import com.calnozo.common.option.Option;
import com.calnozo.common.option.RangeOption;
import com.calnozo.common.option.StringOption;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.data.GameConstants;
import com.calnozo.fhp.hand.PlayerType;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Players {

	private static final PlayerType[] humanTypes = { PlayerType.HUMAN, };

	/**
	 * The AI chips start at index 1 of this array, so a fresh AI seat is AVERAGE.
	 */
	private static final PlayerType[] aiTypes = { PlayerType.NOVICE, PlayerType.AVERAGE, PlayerType.SMART, };

	/*
	 * Option setting chips 
	 */
	public ScoreChip scoreSetting = new ScoreChip(this, "SD", GameConstants.ITEM_COUNT - 1, GameConstants.ITEM_COUNT - 1);
	/**
	 * Its label resource is 0, so loadLabel gives it an empty default title, and getTitle(0)
	 * returns an empty string unless a stored value replaces it.
	 */
	private LabelChip noHelpSetting = new LabelChip("NH", 2131624280, 2131296423, 0);
	private LabelChip lowSetting = new LabelChip("NL", 2131624282, 2131296424, 2131624278);
	private LabelChip rightSetting = new LabelChip("NR", 2131624282, 2131296426, 2131624279);

	/*
	 * Player chips
	 */
	private PlayerChip humanChip = new PlayerChip("TH", -1, -1, 0, humanTypes);
	private PlayerChip lowAiChip = new PlayerChip("TL", 2131624284, 2131296425, 1, aiTypes);
	private PlayerChip rightAiChip = new PlayerChip("TR", 2131624284, 2131296427, 1, aiTypes);

	public final Option[] entries = new Option[] {
			humanChip, noHelpSetting,
			lowAiChip, lowSetting, rightAiChip,
			rightSetting, scoreSetting,
	};

	protected final LabelChip[] labelChips = new LabelChip[] { noHelpSetting, lowSetting, rightSetting };
	/**
	 * Index i here and index i in labelChips describe the same seat: 0 is the human, and 1 and 2
	 * are the two AI seats. getTitle and getPlayerType rely on this pairing.
	 */
	protected final PlayerChip[] playerChips = new PlayerChip[] { humanChip, lowAiChip, rightAiChip };

	protected static final class PlayerChip extends ObjectOption<PlayerType> {
		public PlayerChip(String key, int nameId, int iconId, int selected, PlayerType[] choices) {
			super(key, nameId, iconId, selected, choices);
		}

		@Override
		public final String describeIndex(final Resources res, final int index) {
			// Builds the name and adds the short name in brackets only when both ids are set, e.g.
			// name N and short name S give "N [S]". A type with nameResId 0 yields an empty
			// string.
			final PlayerType choice = items[index];
			final StringBuilder text = new StringBuilder();
			if (choice.nameResId != 0) {
				text.append(res.getText(choice.nameResId));
				if (choice.shortNameResId != 0) {
					text.append(" [").append(res.getText(choice.shortNameResId)).append(']');
				}
			}
			return text.toString();
		}
	}

	/**
	 * String option whose default value is loaded from a resource label.
	 */
	protected static final class LabelChip extends StringOption {
		/**
		 * Resource of the default text; 0 means the default is the empty string.
		 */
		private int labelResId;

		public LabelChip(String key, int nameResId, int iconResId, int labelResId) {
			super(key, nameResId, iconResId, null);
			this.labelResId = labelResId;
		}

		public final void loadLabel(final Resources res) {
			String value;
			if (labelResId == 0)
				value = "";
			else
				value = res.getString(labelResId);
			// The default is set before trySetValue, so the current value starts equal to the new
			// default; stored values are applied later by readPlayers.
			this.defaultValue = value;
			super.trySetValue(value);
		}
	}

	/**
	 * Every LabelChip gets its resource text as default and value here, before load applies saved
	 * values.
	 */
	private Players(final Resources res) {
		for (LabelChip option : labelChips)
			option.loadLabel(res);
	}

	public final String getTitle(final int player) {
		return labelChips[player].getString();
	}

	public final PlayerType getPlayerType(final int player) {
		return playerChips[player].getSelected();
	}

	/**
	 * Range option whose entries are described by the player titles.
	 */
	public static final class ScoreChip extends RangeOption {
		/**
		 * Back-reference used to describe each score index by the matching seat's title. It is
		 * assigned while Players is still initialising its fields, before labelChips exists, so
		 * describeIndex works only after construction finishes.
		 */
		private Players owner;

		public ScoreChip(Players owner, String key, int range, int initIndex) {
			super(key, 2131624288, 2131296428, range, initIndex);
			this.owner = owner;
		}

		@Override
		public final String describeIndex(final Resources res, final int value) {
			// value indexes labelChips, so it must lie in 0 to 2; e.g. 1 returns the low seat's
			// label.
			return owner.getTitle(value);
		}
	}

	/*
	 * Persist player selection in file.
	 */
	public final boolean save(final Context context) {
		boolean result = false;
		ObjectOutputStream out = null;
		try {
			// Output is gzipped; load unwraps it with GZIPInputStream in the same order.
			out = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput("Players.dat", Context.MODE_PRIVATE)));
			writePlayers(out);
			result = true;
		} catch (IOException e) {
			CustomToast.showError(context, e, 2131624233, 2131624412);
			e.printStackTrace();
		}
		// Closing also finishes the GZIP trailer, so a failure there still turns a successful
		// write into a false result.
		return (out != null) ? closeStream(context, out, result) : result;
	}
	private void writePlayers(final ObjectOutputStream out) throws IOException {
		final Map<String, Serializable> dict = new HashMap<String, Serializable>();
		for (Option item : entries)
			dict.put(item.getKey(), item.getValue());
		// Header of three shorts, version 2 then two zeros, which readPlayers reads back before
		// the map.
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(0);
		out.writeObject(dict);
	}
	/**
	 * Reports a close failure only when the write had succeeded, so one failure never produces two
	 * error messages; it returns false in that case.
	 */
	private static boolean closeStream(final Context context, final OutputStream stream, boolean status) {
		try {
			stream.close();
		} catch (Exception e) {
			if (status) {
				CustomToast.showError(context, e, 2131624233, 2131624412);
				e.printStackTrace();
				status = false;
			}
		}
		return status;
	}
	public final static Players load(final Context context) {
		// Defaults are in place before reading, so a missing or unreadable file still yields a
		// usable object.
		final Players players = new Players(context.getResources());
		FileInputStream file = null;
		ObjectInputStream input = null;
		try {
			// A missing file is ignored silently. Any other failure shows an error but keeps
			// whatever values were applied before it.
			file = context.openFileInput("Players.dat");
			input = new ObjectInputStream(new GZIPInputStream(file));
			players.readPlayers(context, input);
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, 2131624231, 2131624412);
			e.printStackTrace();
		}
		// Without the wrapper, the file stream is closed on its own.
		if (file != null) {
			try {
				(input != null ? input : file).close();
			} catch (Exception e) {
			}
		}
		return players;
	}
	@SuppressWarnings("unchecked")
	private void readPlayers(final Context context, final ObjectInputStream input) throws IOException, ClassNotFoundException {
		final int ver = input.readShort();
		// A newer version only warns. Reading continues with the same layout, and keys this code
		// does not look up are ignored.
		if (ver > 2) {
			CustomToast.showError(context, 2131624232, 2131624412, ver, 2);
		}
		// The two shorts written as zeros are read and discarded.
		input.readShort();
		input.readShort();

		final Map<String, Serializable> valueMap = (Map<String, Serializable>) input.readObject();
		for (final Option option : entries) {
			final Serializable value = valueMap.get(option.getKey());
			// Keys absent from the file leave that option at its default.
			if (value != null)
				option.trySetValue(value);
		}
	}
}
