/*
 * Iterates a List from its last element to its first. The factory first asks the list for its own
 * descendingIterator through reflection, which lists such as LinkedList provide. Otherwise it
 * wraps a ListIterator and maps hasNext, next and remove onto the backward calls.
 */
package com.calnozo.common;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * {@link List} backwards iterator.
 */
public final class ReverseIterator<T> implements Iterator<T>
{
    /**
     * Return a backwards iterator over the supplied {@link List}.
     * @param list The list to iterate over.
     */
    public static <T> Iterator<T> reverseIterator(List<T> list)
    {
        // Any failure, including a list class with no such method, falls back to the wrapper.
        try
        {
            Method m=list.getClass().getMethod("descendingIterator");
            return (Iterator<T>)m.invoke(list);
        }
        catch (Exception e)
        {
            return new ReverseIterator<T>(list);
        }
    }

    private ListIterator<T> iterator;

    private ReverseIterator(List<T> list)
    {
        // Starting at index size puts the cursor after the last element, so the first previous()
        // returns that element.
        iterator=list.listIterator(list.size());
    }

    @Override
    public final boolean hasNext()
    {
        return iterator.hasPrevious();
    }

    @Override
    public final T next()
    {
        return iterator.previous();
    }

    @Override
    public final void remove()
    {
        iterator.remove();
    }
}
