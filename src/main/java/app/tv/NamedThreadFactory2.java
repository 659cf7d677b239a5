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
        // Priority 1 is Thread.MIN_PRIORITY. Every thread gets the same name.
        thread.setPriority(1);
        return thread;
    }
}
