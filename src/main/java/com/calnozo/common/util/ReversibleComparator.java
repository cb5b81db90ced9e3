package com.calnozo.common.util;

import java.util.Comparator;

/**
 * A reversable comparator.
 */
public final class ReversibleComparator<T> implements Comparator<T> {

    private Comparator<T> comparator;
    private boolean reversed;

    /**
     * Wraps a comparator and either keeps or reverses its direction.
     *
     * @param comparator the comparator.
     * @param reversed if true the result of every comparison will be negated.
     */
    public ReversibleComparator(Comparator<T> comparator, boolean reversed) {
        this.comparator = comparator;
        this.reversed = reversed;
    }

    @Override
    public final int compare(T t1, T t2) {
        // The wrapped comparator must be non-null. Negating keeps 0 as 0, so equal elements stay
        // equal while every other ordering flips.
        int result = comparator.compare(t1, t2);
        if (reversed) {
            result = -result;
        }
        return result;
    }
}
