/*
 * Range option whose integer value, from 0 to items.length-1 in steps of 1, indexes an array of
 * Labeled items. Each item supplies a string resource id for its label.
 */
package com.calnozo.common.option;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * Option selecting one of an array of labeled items.
 */
public class ObjectOption<T extends ObjectOption.Labeled> extends RangeOption
{
    public interface Labeled extends Serializable
    {
        public int getLabelResId();
    }

    protected T[] items;

    public ObjectOption(String key, int nameResId, int type, int defaultValue, T[] items)
    {
        // The maximum is the last array index, so three items allow values 0 to 2.
        super(key,nameResId,type,defaultValue,items.length-1);
        this.items=items;
    }

    @Override
    public String describeIndex(Resources r, int index)
    {
        return r.getString( items[index].getLabelResId() );
    }

    public final T getSelected()
    {
        // setValue rejects values outside 0..length-1, so this reads the item at the stored index.
        return items[getIntValue()];
    }

    @Override
    public final String describe(Resources r, Serializable value)
    {
        return describeIndex(r,(Integer)value);
    }
}
