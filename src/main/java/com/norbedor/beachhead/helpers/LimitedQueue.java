package com.norbedor.beachhead.helpers;

import java.util.LinkedList;

/**
 * A queue that keeps only the newest elements: adding beyond the limit drops the oldest.
 */
public class LimitedQueue<E> extends LinkedList<E>
{
    private final int m_limit;

    public LimitedQueue(int _limit)
    {
        m_limit = _limit;
    }

    @Override
    public boolean add(E _element)
    {
        super.add(_element);
        // With a limit of zero or less, every add leaves the queue empty.
        while (size() > m_limit)
        {
            removeFirst();
        }
        return true;
    }
}
