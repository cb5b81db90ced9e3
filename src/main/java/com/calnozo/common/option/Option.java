/*
 * Keyed user option with a name resource id, a type code, and a Serializable value that starts as
 * the default. Subclasses narrow isValid to control what trySetValue stores, and override describe
 * to render values. getDisplayValue renders the current value through describe.
 */
package com.calnozo.common.option;

import android.content.res.Resources;

import java.io.Serializable;

/**
 * User configurable option.
 */
public class Option<T>
{
    protected String key;
    protected int nameResId;
    /**
     * The constructor always overwrites this initial null with the default.
     */
    protected Serializable value=null;
    protected Serializable defaultValue;
    protected int type;

    protected Option(String key, int nameResId, int type, Serializable defaultValue)
    {
        this.key=key;
        this.nameResId=nameResId;
        this.type=type;
        this.defaultValue=defaultValue;
        this.value=defaultValue;
    }

    public final String getKey()
    {
        return key;
    }

    public final int getNameResId()
    {
        return this.nameResId;
    }

    public final Serializable getValue()
    {
        return value;
    }

    public final Serializable getDefaultValue()
    {
        return defaultValue;
    }

    public boolean isValid(Serializable value)
    {
        return true;
    }

    /**
     * An invalid value leaves the current value unchanged and returns false.
     */
    public boolean trySetValue(Serializable value)
    {
        boolean result=isValid(value);
        if (result) this.value=value;
        return result;
    }

    public String describe(Resources r, Serializable value)
    {
        // Through String.valueOf, a null value renders as "null".
        return String.valueOf(value);
    }

    public final String getDisplayValue(Resources r)
    {
        return describe(r, this.value);
    }

    public final int getType()
    {
        return type;
    }
}
