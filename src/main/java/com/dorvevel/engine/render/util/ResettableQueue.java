package com.dorvevel.engine.render.util;

import java.util.Arrays;

/**
 * ResettableQueue — array-backed FIFO reused frame after frame.
 * <p>
 * clear() only rewinds it: the array grown in earlier frames is kept, so a steady frame allocates
 * nothing.
 */
public final class ResettableQueue<T> {

    private Object[] items;
    /** Index of the element poll returns next. */
    private int head = 0;
    /** Index the next add writes to. */
    private int tail = 0;

    public ResettableQueue(int initialCapacity) {
        items = new Object[initialCapacity];
    }

    /**
     * Reserves room for {@code more} further adds. Growth at least doubles the array, so a run of
     * single reservations stays cheap.
     */
    public void ensureCapacity(int more) {
        int needed = tail + more;
        if (needed > items.length) {
            items = Arrays.copyOf(items, Math.max(needed, items.length * 2));
        }
    }

    /** add does not grow the array: callers reserve room with ensureCapacity first. */
    public void add(T item) {
        items[tail++] = item;
    }

    public boolean hasNext() {
        return head < tail;
    }

    /** Returns the oldest element not yet polled, or null when there is none. */
    @SuppressWarnings("unchecked")
    public T poll() {
        return head < tail ? (T) items[head++] : null;
    }

    /** Elements added and not yet polled. */
    public int size() {
        return tail - head;
    }

    public void clear() {
        // The references are dropped so sections unloaded since are not kept alive; the array
        // stays.
        Arrays.fill(items, 0, tail, null);
        head = 0;
        tail = 0;
    }
}
