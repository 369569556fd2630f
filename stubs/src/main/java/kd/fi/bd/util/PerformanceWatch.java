// Stand-in for the platform type kd.fi.bd.util.PerformanceWatch: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerformanceWatch {
    private final Log log;
    private final String name;
    private final boolean logOnShow;
    private final List<String> records = new ArrayList<>();
    private String currentTask;
    private long taskStart;
    private long totalMillis;

    public PerformanceWatch(Class<?> clazz, String name, boolean logOnShow) {
        this(LogFactory.getLog(clazz), name, logOnShow);
    }

    public PerformanceWatch(Log log, String name, boolean logOnShow) {
        this.log = log;
        this.name = name;
        this.logOnShow = logOnShow;
    }

    public void start() {
        start("task" + (records.size() + 1));
    }

    public void start(String taskName) {
        if (currentTask != null) {
            stop();
        }
        currentTask = taskName;
        taskStart = System.currentTimeMillis();
    }

    public void stop() {
        if (currentTask == null) {
            return;
        }
        long cost = System.currentTimeMillis() - taskStart;
        totalMillis += cost;
        records.add(currentTask + ":" + cost + "ms");
        currentTask = null;
    }

    public void reset() {
        records.clear();
        currentTask = null;
        totalMillis = 0;
    }

    public String show() {
        return show(logOnShow);
    }

    public String show(boolean writeLog) {
        String text = name + " total:" + totalMillis + "ms " + String.join("; ", records);
        if (writeLog) {
            log.info(text);
        }
        return text;
    }
}
