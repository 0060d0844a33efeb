package jpos.connection;

/**
 * Counter class
 * This class implements a synchronized counter
 */
public final class Counter
{

    /**
     * Only getCount and increment are synchronized; writing this public field directly bypasses
     * the lock.
     */
    public int count = 0;

    public final synchronized int getCount()
    {
        return count;
    }
    public final synchronized void increment()
    {
        count++;
    }
    public Counter() {
        super();
        this.count = 0;
    }
}
