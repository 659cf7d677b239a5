/*
 * Thread factory that gives every thread the same fixed name and the lowest scheduling priority.
 */
package app.tv;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
    public final String threadName;

    public NamedThreadFactory2(String name) {
        this.threadName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, threadName);
        // Every thread gets the same name.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
}
