package app.tv;

import java.net.HttpURLConnection;

/**
 * Small jobs handed to an executor. Task picks its job by the kind given to the constructor.
 */
public final class Callbacks {
    private Callbacks() {
    }

    public static final class Task implements Runnable {
        public final Object target;
        public final int kind;

        public Task(Object target, int kind) {
            this.target = target;
            this.kind = kind;
        }

        @Override
        public void run() {
            switch (kind) {
                // 8: a stopped network probe's open connection is closed away from the caller's
                // thread (disconnect may block on the socket).
                case 8:
                    ((HttpURLConnection) target).disconnect();
                    break;
            }
        }
    }
}
