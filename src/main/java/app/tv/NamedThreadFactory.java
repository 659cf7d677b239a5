/*
 * Creates threads named by the kind given at construction. Kinds 0 and 1 give minimum-priority
 * threads for video metadata and media probing. Any other kind gives a favicon cache thread with
 * the priority it inherits.
 */
package app.tv;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "cached-video-metadata");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "sniffed-media-probe");
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
            default: {
                return new Thread(r, "web-favicon-cache");
            }
        }
    }
}
