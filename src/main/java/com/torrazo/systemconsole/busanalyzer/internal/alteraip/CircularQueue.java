package com.torrazo.systemconsole.busanalyzer.internal.alteraip;

import java.util.LinkedList;

/**
 * A queue that automatically "rolls" off its oldest items to keep
 * the queue at a certain max size.
 *
 * @param <E> {@link Number} type of the queued items
 *
 */
public class CircularQueue<E extends Number> {

    /**
     * Upper bound on the item count; add() trims the oldest items until the size is no more than
     * this.
     */
    private final int maxSize;
    private final LinkedList<E> list;

    /**
     * @param maxQueueSize max items to queue before roll over occurs
     */
    public CircularQueue(int maxQueueSize) {
        this.maxSize = maxQueueSize;
        this.list = new LinkedList<E>();
    }

    /**
     * Retrieve an item at a specified index
     *
     * @param index
     * @return item at index.
     */
    public E get(int index) {
        // implicitly throws out of bounds if beyond end of queue
        return list.get(index);
    }

    /**
     * Adds an item, then
     * removes items from the front if over max size (advance)
     *
     * @param o item to add
     * @return the {@link LinkedList#add} result
     */
    public boolean add(E o) {
        // The item is added first and the queue trimmed after, so it briefly holds maxSize+1
        // items. With maxSize 10, the eleventh add drops the oldest item.
        boolean ret = list.add(o);

        // now rollover if necessary
        removeEldest();
        return ret;
    }

    /**
     * @return the number of items currently in the queue
     */
    public int size() {
        return list.size();
    }

    /**
     * Calculate the average of the queue. This will return 0 if queue has no items.
     *
     * @return "average" (as in "mean" or "expected value") of numbers in queue. Returns 0 if queue has no items
     */
    public double avg() {
        if (list.size() < 1)
            return 0;

        double ret = 0;
        for (E i : list)
            ret += i.longValue();
        // Mean over all items, e.g. 100, 200, 300 gives 200.0.
        return ret / list.size();
    }

    /**
     * Calculate the average difference between each item. This works best on a monotonically increasing queue such as log data containing milliseconds since some point
     * or timestamps.
     *
     * @return the avg difference between each item. 0 if queue is <= 1 item
     */
    public double runningAvg() {
        if (list.size() <= 1)
            return 0;

        double total = 0;
        for (int i = 1; i < list.size(); i++) {
            long cur = list.get(i).longValue();
            long prev = list.get(i - 1).longValue();
            total += cur - prev;
        }
        // The differences sum to last minus first, e.g. 10, 30, 70 gives (70-10)/2 = 30.0.
        return total / (list.size() - 1);
    }

    private void removeEldest() {
        // A maxSize of zero or less empties the queue on every add.
        while (list.size() > maxSize)
            list.remove();
    }
}
