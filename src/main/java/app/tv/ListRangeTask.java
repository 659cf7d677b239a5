/*
 * Runnable that asks a DecodeHintCache to schedule a hint over a list from index low + 1 to high.
 * Both switch branches make the same call, so mode does not change what run does.
 */
package app.tv;

import java.util.ArrayList;

public final class ListRangeTask implements Runnable {
    public final int mode;

        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    sorter.scheduleHint(list, low + 1, high);
                    break;
                default:
                    sorter.scheduleHint(list, low + 1, high);
                    break;
            }
        }
    public final ArrayList list;
    public final DecodeHintCache sorter;
        public final int low;
        public final int high;

    public ListRangeTask(
                      DecodeHintCache sorter, ArrayList list, int low, int high, int mode) {
        this.mode = mode;
            this.sorter = sorter;
            this.list = list;
            this.low = low;
            this.high = high;
    }
    }
