// Stand-in for the platform type kd.fi.bd.util.TimerFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TimerFactory {
    public static Timer getTimer(Class<?> clazz) {
        return new Timer(LogFactory.getLog(clazz));
    }

    public static class Timer {
        private final Log log;
        private final long start = System.currentTimeMillis();
        private long last = start;
        private final List<String> marks = new ArrayList<>();

        public Timer(Log log) {
            this.log = log;
        }

        public long time(String label) {
            long now = System.currentTimeMillis();
            long cost = now - last;
            last = now;
            String mark = label + ":" + cost + "ms";
            marks.add(mark);
            if (DebugTrace.enable()) {
                log.info(mark);
            }
            return cost;
        }

        public long total() {
            return System.currentTimeMillis() - start;
        }

        @Override
        public String toString() {
            return String.join(", ", marks) + ", total:" + total() + "ms";
        }
    }
}
