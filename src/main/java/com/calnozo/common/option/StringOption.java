/*
 * Option storing text. trySetValue converts every input with String.valueOf before storing it, so
 * 42 becomes "42" and null becomes an empty string.
 */
package com.calnozo.common.option;

import java.io.Serializable;

public class StringOption extends Option
{
    public StringOption(String key, int nameResId, int type, String defaultValue)
    {
        super(key,nameResId,type,defaultValue);
    }

    @Override
    public final boolean trySetValue(Serializable value)
    {
        return super.trySetValue(
            value==null ? "" : String.valueOf(value) );
    }

    public final String getString()
    {
        return (String)this.value;
    }
}
