package kd.fi.gl.common.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.OlapBalSyncServiceImpl;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;

class OlapBalanceSyncTaskTest {

    static final List<Boolean> SYNCS = new ArrayList<>();

    public static class RecordingSync implements IOlapBalSyncService {
        @Override public void init(boolean isNewOrg) { }
        @Override public void sync() { SYNCS.add(OlapSyncContext.getOrCreate().isSyncByTime()); }
        @Override public void initCurMonthBal() { }
        @Override public SyncInfo querySyncInfo() { return new SyncInfo(); }
        @Override public void saveSyncInfo(SyncInfo syncInfo) { }
        @Override public boolean isDataSynced(long bookTypeId, long orgId) { return false; }
    }

    @AfterEach
    void tearDown() {
        GLServiceFactory.putService(IOlapBalSyncService.class.getSimpleName(), OlapBalSyncServiceImpl.class.getTypeName());
        OlapSyncContext.getOrCreate().setSyncByTime(false);
        SYNCS.clear();
    }

    @Test
    void executeRunsOneSyncMarkedByTime() {
        GLServiceFactory.putService(IOlapBalSyncService.class.getSimpleName(), RecordingSync.class.getName());
        new OlapBalanceSyncTask().execute(null, new HashMap<>());
        assertEquals(List.of(true), SYNCS);
    }
}
