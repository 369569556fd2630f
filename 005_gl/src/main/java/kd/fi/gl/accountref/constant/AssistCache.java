package kd.fi.gl.accountref.constant;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Assist-group caches of one balance transfer: the values of old assist groups (loaded on first
 * use) and the ids of the new assist groups created for a value string.
 */
public class AssistCache {

    private static final String GL_ASSIST_BD = "gl_assist_bd";
    private static final String GL_ASSIST_TXT = "gl_assist_txt";

    /**
     * A null value marks a group already looked up that has no values. This is why lookups use
     * containsKey rather than get.
     */
    private final Map<Long, Map<String, Object>> oldAssvals = new HashMap<>(1024);

    /**
     * Key is the assist value string; the value is the id of the new group created for it.
     */
    private final Map<String, Long> newAssgrps = new HashMap<>(1024);

    /**
     * The assist values of an old group, flex field to value; null when the group has none.
     */
    public synchronized Map<String, Object> getOldAssvalFromCache(Long assgrpId) {
        // Null and 0 both mean no group, and neither is ever queried.
        if (assgrpId == null || assgrpId == 0L) {
            return null;
        }
        if (!oldAssvals.containsKey(assgrpId)) {
            oldAssvals.putAll(loadAssvals(assgrpId));
            // Records groups that returned no rows as null, so they are not queried again.
            oldAssvals.putIfAbsent(assgrpId, null);
        }
        return oldAssvals.get(assgrpId);
    }

    /**
     * Loads the values of all the given old groups not cached yet, in one query per value table.
     */
    public synchronized void cacheOldAssvals(Collection<Long> assgrpIds) {
        // Skips null, 0 and groups already cached, including ones cached as null.
        Set<Long> missing = new HashSet<>(assgrpIds.size());
        for (Long assgrpId : assgrpIds) {
            if (assgrpId != null && assgrpId != 0L && !oldAssvals.containsKey(assgrpId)) {
                missing.add(assgrpId);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        oldAssvals.putAll(loadAssvals(missing));
        for (Long assgrpId : missing) {
            oldAssvals.putIfAbsent(assgrpId, null);
        }
    }

    private Map<Long, Map<String, Object>> loadAssvals(Long assgrpId) {
        return loadAssvals(Collections.singleton(assgrpId));
    }

    /**
     * All ids go into a single in filter per value table.
     */
    private Map<Long, Map<String, Object>> loadAssvals(Set<Long> assgrpIds) {
        Map<Long, Map<String, Object>> res = new HashMap<>(assgrpIds.size());
        QFilter[] filters = new QFilter[] {new QFilter("hg", "in", assgrpIds)};
        // Base-data values first, then text values, so a type in both keeps the text value.
        for (String entity : new String[] {GL_ASSIST_BD, GL_ASSIST_TXT}) {
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, "hg, asstype, assval",
                    filters, null)) {
                for (Row row : ds) {
                    res.computeIfAbsent(row.getLong("hg"), k -> new HashMap<>(8)).put(row.getString("asstype"),
                            row.get("assval"));
                }
            }
        }
        return res;
    }

    public synchronized void cacheAssvalAndAssgrp(String assval, Long assgrpId) {
        // A second put for the same value string overwrites the earlier group id.
        newAssgrps.put(assval, assgrpId);
    }

    public synchronized boolean existsNewAssgrpCache(String assval) {
        return newAssgrps.containsKey(assval);
    }

    public synchronized Long getNewAssgrpId(String assval) {
        return newAssgrps.get(assval);
    }

    /**
     * Returns a copy, so later caching does not change the returned map.
     */
    public synchronized Map<String, Long> getNewAssgrps() {
        return Collections.unmodifiableMap(new HashMap<>(newAssgrps));
    }
}
