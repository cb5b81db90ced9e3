/*
 * Range option with values 0 to 11 under fixed card-back resource ids. It turns a value into a
 * string made of a stored prefix followed by the number.
 */
package com.calnozo.common.option;

import com.calnozo.fhp.R;

public final class PrefixedOption extends RangeOption
{
    protected String prefix;

    public PrefixedOption(String key, String prefix)
    {
        // The row view id is passed as the type argument.
        super(key,R.string.stng_card_back,R.id.stng_card_back_row,0,11);
        this.prefix=prefix;
    }

    public final String getPrefixedValue()
    {
        return withPrefix(getIntValue());
    }

    public final String withPrefix(int index)
    {
        // A prefix "back" and index 3 give "back3".
        return prefix+String.valueOf(index);
    }
}
