/*
 * Integer option limited to the range min..max and mapped to zero-based indices through a fixed
 * step.
 */
package com.calnozo.common.option;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * Integer option limited to a range with a fixed step.
 */
public class RangeOption<T> extends Option<T>
{
    protected int min,max,step;

    /**
     * Uses min 0 and step 1, so index and value coincide.
     */
    public RangeOption(String key, int nameResId, int type, int defaultValue, int max)
    {
        this(key,nameResId,type,defaultValue,0,max,1);
    }

    public RangeOption(String key, int nameResId, int type, int defaultValue,
                       int min, int max, int step)
    {
        super(key,nameResId,type,defaultValue);
        this.min=min;
        this.max=max;
        this.step=step;
    }

    public final int getIntValue()
    {
        return (Integer)this.value;
    }

    /**
     * The result of trySetValue is discarded, so an out-of-range value is silently ignored.
     */
    public final void setValue(int value)
    {
        super.trySetValue(value);
    }

    @Override
    public final boolean isValid(Serializable value)
    {
        // Only the bounds are checked; with min 0 and step 2, the value 5 is still accepted.
        int v=(Integer)value;
        return v>=min && v<=max;
    }

    public final int indexToValue(int index)
    {
        return min+index*step;
    }

    /**
     * Uses integer division: with min 10 and step 5, value 20 gives index 2, and indexToValue(2)
     * gives 20 back.
     */
    private int valueToIndex(int value)
    {
        return (value-min)/step;
    }

    public final int getCount()
    {
        // With min 0, max 10 and step 5 the count is 1+2=3, for the values 0, 5 and 10.
        return 1+valueToIndex(max);
    }

    public final int getIndex()
    {
        return valueToIndex( (Integer)this.value );
    }

    public final void setIndex(int index)
    {
        setValue(indexToValue(index));
    }

    public String describeIndex(Resources r, int index)
    {
        return String.valueOf(index);
    }
}
