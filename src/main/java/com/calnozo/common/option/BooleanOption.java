/*
 * Option holding a Boolean whose setter goes through trySetValue, where the base isValid accepts
 * anything. getBooleanValue, isEnabled and isOn all unbox the same stored value.
 */
package com.calnozo.common.option;

public class BooleanOption extends Option
{
    public BooleanOption(String key, int nameResId, int type, boolean defaultValue)
    {
        super(key,nameResId,type,defaultValue);
    }

    public final boolean setBooleanValue(boolean value)
    {
        return super.trySetValue(value);
    }

    public final boolean getBooleanValue()
    {
        return (Boolean)this.value;
    }

    public final boolean isEnabled()
    {
        return getBooleanValue();
    }

    public final boolean isOn()
    {
        return getBooleanValue();
    }
}
