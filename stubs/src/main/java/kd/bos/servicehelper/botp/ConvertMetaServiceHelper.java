// Stand-in for the platform type kd.bos.servicehelper.botp.ConvertMetaServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.botp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.botp.runtime.TableDefine;

/** Table definitions of bill entities: each entity gets a table id the first time it is linked. */
public class ConvertMetaServiceHelper {
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(100000L);

    static long tableIdOf(String entity) {
        return IDS.computeIfAbsent(entity, e -> {
            long id = NEXT.incrementAndGet();
            TableDefine t = new TableDefine();
            t.setTableId(id);
            t.setEntityNumber(e);
            t.setEntityKey(e);
            t.setTableNumber(e);
            TABLES.put(id, t);
            return id;
        });
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return tableId == null ? null : TABLES.get(tableId);
    }
}
