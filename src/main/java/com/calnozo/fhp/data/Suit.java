/*
 * Lists the four suits plus NOSUIT, which also stands for no trump and the joker; each carries a
 * symbol, string and drawable ids, and display colours. Ordinal order matters because PlayingCard
 * packs it, isRed tests its low bit and next pairs suits by it.
 */
package com.calnozo.fhp.data;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;

import com.calnozo.common.TypeMarker;
import com.calnozo.common.util.CompatUtils;
import com.calnozo.fhp.R;

@TypeMarker
public enum Suit {
	CLUBS('\u2663', R.string.gt_clubs, R.string.gt_of_clubs, R.drawable.gt_trmp_cb, R.drawable.gt_trmp_nt_cb, Color.rgb(0x66, 0x66, 0x66), Color.rgb(0x11, 0xcc, 0x11)),
	DIAMONDS('\u2666', R.string.gt_diamonds, R.string.gt_of_diamonds, R.drawable.gt_trmp_dm, R.drawable.gt_trmp_nt_dm, Color.rgb(0x88, 0, 0), Color.rgb(0x22, 0x22, 0xff)),
	SPADES('\u2660', R.string.gt_spades, R.string.gt_of_spades, R.drawable.gt_trmp_sp, R.drawable.gt_trmp_nt_sp, Color.rgb(0x11, 0x11, 0x11)),
	HEARTS('\u2665', R.string.gt_hearts, R.string.gt_of_hearts, R.drawable.gt_trmp_hr, R.drawable.gt_trmp_nt_hr, Color.rgb(0xdd, 0, 0)),
	NOSUIT('N', R.string.gt_no_suits, R.string.gt_without, R.drawable.gt_trmp_nt, 0, Color.rgb(255, 255, 255));

	public static final Suit NO_SUIT = NOSUIT, NO_TRUMP = NOSUIT, JOKER = NOSUIT;
	public static final int HEARTS_COLOR = Suit.HEARTS.color;
	public static final int SPADES_COLOR = Suit.SPADES.color;

	public char sign;
	public int nameId, genTextId, iconId, noTrumpIconId, color, fourColor;

	Suit(char sign, int nameId, int genTextId, int iconId, int noTrumpIconId,
		int color, int fourColor)
	{
		this.sign = sign;
		this.nameId = nameId;
		this.genTextId = genTextId;
		this.noTrumpIconId = noTrumpIconId;
		this.iconId = iconId;
		this.color = color;
		this.fourColor = fourColor;
	}

	Suit(char sign, int nameId, int genTextId, int iconId, int noTrumpIconId,
		int color)
	{
		// Suits built this way reuse their colour as the four-colour value, as SPADES, HEARTS and
		// NOSUIT do.
		this(sign, nameId, genTextId, iconId, noTrumpIconId, color, color);
	}

	public final boolean isRed() {
		// Odd ordinals, DIAMONDS and HEARTS, are red; NOSUIT is neither.
		return(isSuit() && ((ordinal() & 1) != 0));
	}

	public final String getSymbol(Resources res) {
		if (isSuit()) return(String.valueOf(sign));
		return(res.getString(R.string.gt_no_trump_short));
	}

	public final Spannable getStyledSymbol(Resources res)
	{
		SpannableString text;
		if (isSuit())
		{
			text = new SpannableString(String.valueOf(sign));
			// Only two colours are used here: red suits take the hearts colour and black suits
			// take the spades colour, not their own.
			int color = isRed() ? HEARTS_COLOR : SPADES_COLOR;
			CompatUtils.applyColorSpan(text, color);
		}
		else
		{
			text = new SpannableString(
				res.getString(R.string.gt_no_trump_short));
		}
		CompatUtils.applyBoldSpan(text);
		return(text);
	}

	public static Suit fromOrdinal(int ord)
	{
		Suit[] suits = Suit.values();
		if ((ord >= 0) && (ord < suits.length)) return(suits[ord]);
		return(null);
	}

	public final Suit next()
	{
		if (isSuit())
		{
			// Adding 2 and masking to 0..3 swaps within a colour, so CLUBS and SPADES map to each
			// other, as do DIAMONDS and HEARTS; NOSUIT gives null.
			return(fromOrdinal((ordinal() + 2) & 3));
		}
		return(null);
	}

	public final boolean isSuit() {
		return(this != NOSUIT);
	}
}
