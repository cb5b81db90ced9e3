package com.calnozo.fhp.config;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Shader;

import com.calnozo.common.option.ArrayIterator;
import com.calnozo.common.option.BooleanOption;
import com.calnozo.common.option.Option;
import com.calnozo.common.option.PrefixedOption;
import com.calnozo.common.option.RangeOption;
import com.calnozo.common.option.ResIdOption;
import com.calnozo.common.option.StringOption;
import com.calnozo.common.widget.CustomToast;
import com.calnozo.fhp.R;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Application preferences, kept in Settings.dat as one plain serialized map whose keys carry the
 * prefix "ST.". An option's type is the id of its row in settings_layout, or -1 for values that
 * have no row (remembered tabs and list positions).
 */
public final class AppSettings implements Iterable<Option> {

	/**
	 * Music mode.
	 */
	public static final class MapType {
		/** No music. */
		public static final int NONE = 0;
		/** Music on every screen. */
		public static final int MUSIC = 1;
		/** Music only while a game is played. */
		public static final int DEFERRED = 2;

		private static final int[] values = { MapType.NONE, MapType.MUSIC, MapType.DEFERRED };

		protected MapType() {
		}

		public static int[] getValues() {
			return values.clone();
		}
	}

	/**
	 * Animation speed. NONE (OFF) turns the animations off; any other value indexes the animator
	 * durations as value - 1.
	 */
	public static final class Density {
		public static final int NONE = 0;
		public static final int OFF = NONE;
		public static final int SLOW = 1;
		public static final int NORMAL = 2;
		public static final int FAST = 3;

		private static final int[] values = { Density.NONE, Density.SLOW, Density.NORMAL, Density.FAST };

		protected Density() {
		}

		public static int[] getValues() {
			return values.clone();
		}

		public static int valueForIndex(final int index) {
			return values[index];
		}
	}

	/**
	 * Whether trumps are sorted last in the hand: by the bid, always or never.
	 */
	public static final class ScaleMode {
		public static final int BY_BID = 0;
		public static final int ALWAYS = 1;
		public static final int NEVER = 2;

		private static final int[] values = { ScaleMode.BY_BID, ScaleMode.ALWAYS, ScaleMode.NEVER };

		protected ScaleMode() {
		}

		public static int[] getValues() {
			return values.clone();
		}
	}

	/**
	 * Which discards of the human player are questioned.
	 */
	public static final class TransitionCount {
		public static final int PLAY_ANY = 1;
		public static final int PLAY_NO_RANKS = 2;
		public static final int PLAY_SEVEN_PAIRS = 3;

		private static final int[] values = { TransitionCount.PLAY_ANY, TransitionCount.PLAY_NO_RANKS,
				TransitionCount.PLAY_SEVEN_PAIRS };

		protected TransitionCount() {
		}

		public static int[] getValues() {
			return values.clone();
		}
	}

	/**
	 * Card label sets: the asset names of the number and court card sheets.
	 */
	public enum LanguageCode {
		EN(R.string.stng_labels_en, "cards_num", "cards_court"),
		FOURC(R.string.stng_labels_fourc, "cards_num_4c", "cards_court_4c"),
		RU(R.string.stng_labels_ru, "cards_num", "cards_court"),
		NL(R.string.stng_labels_nl, "cards_num", "cards_court");

		public final int labelId;
		public final String numberName;
		public final String courtName;

		private LanguageCode(final int labelId, final String numberName, final String courtName) {
			this.labelId = labelId;
			this.numberName = numberName;
			this.courtName = courtName;
		}

		/**
		 * An index out of range gives the first set.
		 */
		public static LanguageCode fromIndex(final int index) {
			final LanguageCode[] codes = values();
			return (index < 0 || index >= codes.length) ? codes[0] : codes[index];
		}

		static int[] labelIds() {
			final LanguageCode[] codes = values();
			final int[] ids = new int[codes.length];
			for (int i = 0; i < codes.length; i++)
				ids[i] = codes[i].labelId;
			return ids;
		}
	}

	/**
	 * A volume in tenths, shown as a percentage.
	 */
	public static final class VolumeOption extends RangeOption {
		public VolumeOption(String key, int nameResId, int type, int defaultValue) {
			super(key, nameResId, type, defaultValue, 10);
		}

		@Override
		public String describeIndex(final Resources r, final int index) {
			return String.valueOf(index * 10) + "%";
		}
	}

	/** Factors for the delay options, by index. */
	private static final float[] speedFactors = { 0.5f, 1f, 2f };

	public BooleanOption portraitSetting = new BooleanOption("PL", R.string.stng_portrait, R.id.stng_portrait_row, false);
	public BooleanOption fullscreenSetting = new BooleanOption("FS", R.string.stng_fullscreen, R.id.stng_fullscreen_row, false);
	public BooleanOption hintsSetting = new BooleanOption("HN", R.string.stng_hints, R.id.stng_hints_row, true);
	public BooleanOption bidTextSetting = new BooleanOption("BT", R.string.stng_bid_text, R.id.stng_bid_text_row, true);
	public BooleanOption resetNoteSetting = new BooleanOption("RN", R.string.stng_reset_note, R.id.stng_reset_note_row, false);
	public BooleanOption awardsSetting = new BooleanOption("AW", R.string.stng_awards, R.id.stng_awards_row, true);
	public BooleanOption highlightSetting = new BooleanOption("HL", R.string.stng_highlight, R.id.stng_highlight_row, true);
	public BooleanOption autoConfirmSetting = new BooleanOption("AC", R.string.stng_auto_confirm, R.id.stng_auto_confirm_row, false);
	public BooleanOption playGamesSetting = new BooleanOption("PG", R.string.stng_play_games, R.id.stng_play_games_row, false);
	public BooleanOption shuffleSetting = new BooleanOption("SH", R.string.stng_shuffle, R.id.stng_shuffle_row, false);

	/** Opaque ARGB colours only. */
	public RangeOption backgroundColorSetting = new RangeOption("BC", R.string.stng_bkgr_colour, R.id.stng_bkgr_colour_row,
			0xFF2E7D32, 0xFF000000, 0xFFFFFFFF, 1);
	/** 0 is the plain gradient, i > 0 the image asset "bkgr" + i. */
	public RangeOption backgroundSetting = new RangeOption("BG", R.string.stng_bkgr, R.id.stng_bkgr_row, 1, 3);
	public PrefixedOption cardBackSetting = new PrefixedOption("CB", "back");

	public ResIdOption labelsSetting = new ResIdOption("CS", R.string.stng_labels, R.id.stng_labels_row, 0,
			LanguageCode.labelIds());
	public ResIdOption dealAnimSetting = new ResIdOption("DA", R.string.stng_deal_anim, R.id.stng_deal_anim_row, 1, new int[] {
			R.string.stng_off, R.string.stng_on });
	private ResIdOption animSpeedSetting = new ResIdOption("AS", R.string.stng_anim_speed, R.id.stng_anim_speed_row, 2,
			new int[] { R.string.stng_off, R.string.stng_slow, R.string.stng_normal, R.string.stng_fast });
	private ResIdOption pauseLengthSetting = new ResIdOption("PS", R.string.stng_pause_length, R.id.stng_pause_length_row, 1,
			new int[] { R.string.stng_short, R.string.stng_normal, R.string.stng_long });
	private ResIdOption trickSpeedSetting = new ResIdOption("TS", R.string.stng_trick_speed, R.id.stng_trick_speed_row, 1,
			new int[] { R.string.stng_fast, R.string.stng_normal, R.string.stng_slow });
	public ResIdOption discardCheckSetting = new ResIdOption("DC", R.string.stng_discard_check, R.id.stng_discard_check_row, 2,
			new int[] { R.string.stng_check_none, R.string.stng_check_suit, R.string.stng_check_all });
	public ResIdOption trumpsLastSetting = new ResIdOption("TL", R.string.stng_trumps_last, R.id.stng_trumps_last_row, 0,
			new int[] { R.string.stng_by_bid, R.string.stng_always, R.string.stng_never });

	public VolumeOption soundVolumeSetting = new VolumeOption("SV", R.string.stng_sound_volume, R.id.stng_sound_volume_row, 7);
	public ResIdOption musicSetting = new ResIdOption("MM", R.string.stng_music, R.id.stng_music_row, 0, new int[] {
			R.string.stng_music_none, R.string.stng_music_always, R.string.stng_music_in_game });
	public VolumeOption musicVolumeSetting = new VolumeOption("MV", R.string.stng_music_volume, R.id.stng_music_volume_row, 5);
	public StringOption playlistSetting = new StringOption("MF", R.string.stng_playlist, R.id.stng_playlist_row,
			"\"'***All***'\"");
	/** Ad consent status, as the ConsentStatus ordinal. Its row is hidden unless a consent form exists. */
	public ResIdOption consentSetting = new ResIdOption("CN", R.string.stng_consent, R.id.stng_consent_row, 0, new int[] {
			R.string.stng_consent_unknown, R.string.stng_consent_non_personalized, R.string.stng_consent_personalized });

	/** Remembered tabs and list positions. */
	public RangeOption settingsListSetting = new RangeOption("LS", 0, -1, 0, 3);
	public RangeOption performListSetting = new RangeOption("LP", 0, -1, 0, 2);
	public RangeOption performPlayerSetting = new RangeOption("LK", 0, -1, 0, 2);
	public RangeOption infoListSetting = new RangeOption("LI", 0, -1, 0, 5);
	public RangeOption resultListSetting = new RangeOption("LR", 0, -1, 0, 1);
	public RangeOption tweaksListSetting = new RangeOption("LT", 0, -1, 0, 3);

	/**
	 * Whether ad consent applies to this user (EEA or unknown). Null until the first check.
	 */
	public Boolean consentApplies = null;

	/**
	 * All options, in display and persistence order.
	 */
	protected Option[] entries = new Option[] {
		//@formatter:off
				portraitSetting, fullscreenSetting, hintsSetting, bidTextSetting, resetNoteSetting, awardsSetting,
				highlightSetting, autoConfirmSetting, playGamesSetting,
				backgroundColorSetting, backgroundSetting, cardBackSetting, labelsSetting, dealAnimSetting,
				animSpeedSetting, pauseLengthSetting, trickSpeedSetting, discardCheckSetting, trumpsLastSetting,
				soundVolumeSetting, musicSetting, musicVolumeSetting, playlistSetting, shuffleSetting, consentSetting,
				settingsListSetting, performListSetting, performPlayerSetting, infoListSetting, resultListSetting, tweaksListSetting,
		}; //@formatter:on

	/**
	 * Rows hidden in the settings opened from a sandbox game: they only concern a human player.
	 */
	public Option[] humanOnlyOptions = new Option[] { hintsSetting, autoConfirmSetting, discardCheckSetting };

	private AppSettings() {
	}

	@Override
	public final Iterator<Option> iterator() {
		return new ArrayIterator<Option>(entries);
	}

	public final int getMusicMode() {
		return MapType.getValues()[musicSetting.getIntValue()];
	}

	public final String getPlaylist() {
		return playlistSetting.getString();
	}

	public final boolean isShuffleOn() {
		return shuffleSetting.getBooleanValue();
	}

	/**
	 * @return the music volume, 0..1
	 */
	public final float getMusicVolume() {
		return musicVolumeSetting.getIntValue() / 10f;
	}

	/**
	 * @return the sound effects volume, 0..1
	 */
	public final float getSoundVolume() {
		return soundVolumeSetting.getIntValue() / 10f;
	}

	public final int getBackgroundColor() {
		return backgroundColorSetting.getIntValue();
	}

	public final void setBackgroundColor(final int rgb) {
		backgroundColorSetting.setValue(rgb);
	}

	/**
	 * @return the asset name of the background image, or null for the plain gradient
	 */
	public final String getBackgroundKey() {
		return backgroundKeyFor(backgroundSetting.getIntValue());
	}

	public final String backgroundKeyFor(final int index) {
		return (index == 0) ? null : "bkgr" + index;
	}

	public final Shader.TileMode getBackgroundTileMode() {
		return Shader.TileMode.REPEAT;
	}

	/**
	 * @return the asset name of card back i
	 */
	public final String cardBackNameFor(final int index) {
		return cardBackSetting.withPrefix(index);
	}

	/**
	 * @return the animation speed, a Density value
	 */
	public final int getAnimationSpeed() {
		return Density.valueForIndex(animSpeedSetting.getIntValue());
	}

	/**
	 * @return the factor for pauses (messages, results)
	 */
	public final float getPauseFactor() {
		return speedFactors[pauseLengthSetting.getIntValue()];
	}

	/**
	 * @return the factor for the short delays of trick play
	 */
	public final float getTrickDelayFactor() {
		return speedFactors[trickSpeedSetting.getIntValue()];
	}

	/**
	 * Store the result of a consent check.
	 * 
	 * @param exists whether consent applies to this user
	 * @param status the ConsentStatus ordinal
	 * @return true if anything changed
	 */
	public final boolean setConsentState(final boolean exists, final int status) {
		boolean changed = !Boolean.valueOf(exists).equals(consentApplies);
		consentApplies = exists;
		if (consentSetting.getIntValue() != status) {
			consentSetting.setValue(status);
			changed = true;
		}
		return changed;
	}

	/**
	 * Persist options in file.
	 * 
	 * @param context the context
	 * @param changed whether a setting changed, rather than a remembered position only; the file
	 *            is written either way
	 */
	public final boolean save(final Context context, final boolean changed) {
		boolean result = false;
		ObjectOutputStream stream = null;
		try {
			stream = new ObjectOutputStream(context.openFileOutput("Settings.dat", Context.MODE_PRIVATE));
			final Map<String, Serializable> map = new HashMap<String, Serializable>();
			map.put("ST.VERS", 0);
			map.put("ST.FV", consentApplies);
			for (final Option entry : entries)
				map.put("ST." + entry.getKey(), entry.getValue());
			stream.writeObject(map);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			CustomToast.showError(context, e, R.string.err_save_file, R.string.file_settings);
		}
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (result != false) {
					CustomToast.showError(context, e, R.string.err_save_file, R.string.file_settings);
					result = false;
				}
			}
		}
		return result;
	}

	public final static AppSettings load(final Context context) {
		AppSettings settings = new AppSettings();
		settings.loadFromFile(context);
		return settings;
	}

	/**
	 * A missing file leaves the defaults; a newer version is rejected as a whole.
	 */
	@SuppressWarnings("unchecked")
	private void loadFromFile(final Context context) {
		ObjectInputStream input = null;
		try {
			input = new ObjectInputStream(context.openFileInput("Settings.dat"));
			Map<String, Serializable> map = (Map<String, Serializable>) input.readObject();
			final Serializable version = map.get("ST.VERS");
			if ((version != null) && (version instanceof Integer)) {
				int ver = (Integer) version;
				if (ver > 0) {
					CustomToast.showError(context, R.string.err_file_version, R.string.file_settings, ver, 0);
				} else {
					consentApplies = (Boolean) map.get("ST.FV");
					for (Option entry : entries) {
						final Serializable value = map.get("ST." + entry.getKey());
						if (value != null)
							try {
								entry.trySetValue(value);
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (Exception e) {
			CustomToast.showError(context, e, R.string.err_load_file, R.string.file_settings);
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
