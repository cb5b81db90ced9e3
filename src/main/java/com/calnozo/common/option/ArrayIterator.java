package com.calnozo.common.option;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator for arrays.
 */
public final class ArrayIterator<K> implements Iterator<K>
{
    private final K[] array;
    private final int length;
    private int pos;

    /**
     * Constructor supplying the array to be iterated over.
     * @param array Array to be iterated over.
     */
    public ArrayIterator(K[] array)
    {
        // The array is not copied, so later element changes are seen. The length is fixed here.
        this.array=array;
        this.length=array.length;
        pos=0;
    }

    @Override
    public final boolean hasNext()
    {
        return pos<length;
    }

    @Override
    public final K next()
    {
        int p=pos;
        // Keeps the Iterator contract: reading past the end throws instead of indexing out of
        // bounds.
        if (p>=length) throw new NoSuchElementException();
        K result=array[p];
        pos=p+1;
        return result;
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }
}
