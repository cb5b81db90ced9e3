/*
 * Range option from 0 to valueResIds.length-1 whose values are shown as the string resource found
 * at that index.
 */
package com.calnozo.common.option;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * Index option whose values are described by string resources.
 */
public class ResIdOption extends RangeOption
{
    protected int[] valueResIds;

    public ResIdOption(String key, int nameResId, int type, int defaultValue, int[] valueResIds)
    {
        super(key,nameResId,type,defaultValue,valueResIds.length-1);
        this.valueResIds=valueResIds;
    }

    @Override
    public final String describeIndex(Resources r, int index)
    {
        return r.getString(valueResIds[index]);
    }

    @Override
    public final String describe(Resources r, Serializable value)
    {
        // Renders any stored value through its index, so describe and describeIndex give the same
        // text.
        return describeIndex(r,(Integer)value);
    }
}
