/*
 * Carries the per-thread settings of an OLAP balance sync: orgs and book type, whether and how to
 * sync, whether OLAP is off, a balance data-log filter, known dimension and text flex field names,
 * and the futures of asynchronous saves. getOrCreate binds one instance to the current thread on
 * first use. copyAndSet copies another context's values into the current thread's instance, so a
 * second thread can take over a context's settings. close does nothing, so using the context in
 * try-with-resources leaves the thread-local binding in place.
 */
package kd.fi.gl.business.service.olap;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;

public class OlapSyncContext implements AutoCloseable {
    private static final ThreadLocal<OlapSyncContext> CURRENT = ThreadLocals.create();
    private static final Log log = LogFactory.getLog(OlapSyncContext.class);

    // org list
    private List<Long> orgs = Lists.newArrayList();

    // book-type
    private long bookType = 0L;

    // whether sync is needed
    private boolean needSync = true;

    // flag of sync method: sync by time
    private boolean syncByTime = false;

    // flag of disable Olap-feature
    private boolean disableOlap = false;

    // filter of balance data log
    private String balDataLogFilter = "";

    /**
     * Null until set; unlike the fields above it has no default value.
     */
    private List<String> allDimensions;

    private Set<String> allTextFlexFields;

    /**
     * Futures of asynchronous saves; this list starts empty and is shared by contexts linked
     * through copyAndSet.
     */
    private List<Future<Boolean>> olapSaveResults = new ArrayList<>();

    public static OlapSyncContext getOrCreate() {
        OlapSyncContext instance = CURRENT.get();
        // The new instance stays bound to this thread; nothing in this class removes it.
        if (instance == null) {
            instance = new OlapSyncContext();
            CURRENT.set(instance);
        }

        return instance;
    }

    /**
     * Copies references, not contents: orgs, dimensions, flex fields and the futures list are
     * shared with the source, so a future added through either context is visible in both.
     */
    public static OlapSyncContext copyAndSet(OlapSyncContext their) {
        OlapSyncContext my = getOrCreate();

        my.setSyncByTime(their.isSyncByTime());
        my.setNeedSync(their.isNeedSync());
        my.setOrgs(their.getOrgs());
        my.setBookType(their.getBookType());
        my.setDisableOlap(their.isDisableOlap());
        my.setBalDataLogFilter(their.getBalDataLogFilter());

        my.setAllDimensions(their.getAllDimensions());
        my.setAllTextFlexFields(their.getAllTextFlexFields());
        my.setOlapSaveResults(their.getOlapSaveResults());
        return my;
    }

    private OlapSyncContext() {}

    @Override
    public void close() {
        // nothing to do
    }

    public List<Long> getOrgs() {
        return orgs;
    }

    /**
     * Stores the caller's list as given, so later changes the caller makes to that list show up
     * here.
     */
    public void setOrgs(List<Long> orgs) {
        this.orgs = orgs;
    }

    public long getBookType() {
        return bookType;
    }

    public void setBookType(long bookType) {
        this.bookType = bookType;
    }

    public boolean isNeedSync() {
        return needSync;
    }

    public void setNeedSync(boolean needSync) {
        this.needSync = needSync;
    }

    public boolean isSyncByTime() {
        return syncByTime;
    }

    public void setSyncByTime(boolean syncByTime) {
        this.syncByTime = syncByTime;
    }

    public boolean isDisableOlap() {
        return disableOlap;
    }

    public void setDisableOlap(boolean disableOlap) {
        this.disableOlap = disableOlap;
    }

    public String getBalDataLogFilter() {
        return balDataLogFilter;
    }

    public void setBalDataLogFilter(String balDataLogFilter) {
        this.balDataLogFilter = balDataLogFilter;
    }

    public List<String> getAllDimensions() {
        return allDimensions;
    }

    public void setAllDimensions(List<String> allDimensions) {
        this.allDimensions = allDimensions;
    }

    public Set<String> getAllTextFlexFields() {
        return allTextFlexFields;
    }

    public void setAllTextFlexFields(Set<String> allTextFlexFields) {
        this.allTextFlexFields = allTextFlexFields;
    }

    public List<Future<Boolean>> getOlapSaveResults() {
        return olapSaveResults;
    }

    public void setOlapSaveResults(List<Future<Boolean>> olapSaveResults) {
        this.olapSaveResults = olapSaveResults;
    }
}
