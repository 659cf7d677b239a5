/*
 * Single callback invoked with no arguments when a task finishes.
 */
package app.tv;

public interface TaskCallback {
        void onCompleted();
    }
