/*
 * Holds one organisation's chosen book type and period, together with a selection flag and a book
 * name, and carries a map from each of the organisation's book types to its current period. The
 * map is loaded through AccSysUtil only by the constructors that take an organisation id. The
 * no-argument constructor leaves it empty. The getters fall back between the stored ids and that
 * map whenever a stored id is zero.
 */
package kd.fi.gl.closeperiod.breakpoint;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.accsys.AccSysUtil;

public class OrgBooktypePeriod implements Serializable {
    private Long orgId = 0l;
    private Long booktypeId = 0l;
    private Long periodId = 0l;
    private String bookName;
    private boolean checked;
    /**
     * Maps a book type id to that book's current period id. It stays empty after the no-argument
     * constructor or when the organisation has no books.
     */
    private Map<Long, Long> bookTypePeriod = new HashMap<>();

    public OrgBooktypePeriod() {
    }

    public OrgBooktypePeriod(Long orgId) {
        this.orgId = orgId;
        initBookPeriod();
    }

    public OrgBooktypePeriod(Long orgId, Long booktypeId, Long periodId) {
        this.orgId = orgId;
        this.booktypeId = booktypeId;
        this.periodId = periodId;
        initBookPeriod();
    }

    /**
     * Loads only while the map is empty. Collectors.toMap throws IllegalStateException if two rows
     * share a book type. With rows (10,100) and (20,200) and no book type given, booktypeId
     * becomes 10, the first row's value.
     */
    private void initBookPeriod() {
        if (bookTypePeriod.isEmpty()) {
            String selectProp = String.join(",", "bookstype", "curperiod");
            List<DynamicObject> allBookDynFromAccSys = AccSysUtil.getAllBookDynFromAccSys(getOrgId(),selectProp);
            bookTypePeriod = allBookDynFromAccSys.stream().collect(Collectors.toMap(dyn -> dyn.getLong("bookstype"), dyn -> dyn.getLong("curperiod")));
            if (booktypeId == 0l)
                booktypeId = allBookDynFromAccSys.size() >= 1 ? allBookDynFromAccSys.get(0).getLong("bookstype") : 0l;
        }
    }

    public Map<Long, Long> getBookTypePeriod() {
        return bookTypePeriod;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBooktypeId() {
        // HashMap key order is not the query's row order, so this fallback key can differ from the
        // one chosen in initBookPeriod.
        Optional<Long> first = bookTypePeriod.keySet().stream().findFirst();
        Long temp = Long.valueOf("0");
        if (first.isPresent()) {
            temp = first.get();
        }
        // A non-zero stored id always wins over the map.
        return booktypeId == 0l ? temp : booktypeId;
    }

    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId;
    }

    @Deprecated
    public Long getPeriodId() {
        Optional<Long> first = bookTypePeriod.keySet().stream().findFirst();
        Long temp = Long.valueOf("0");
        if (first.isPresent()) {
            temp = bookTypePeriod.get(first.get());
        }
        return (periodId == 0l) ? temp : periodId;
    }

    public Long getPeriodId(Long bookTypeId) {
        // With the map {10→100} and periodId 5, a call for 10 returns 100 and a call for 30
        // returns 5. If periodId is 0, the call for 30 returns 0.
        Long period = bookTypePeriod.getOrDefault(bookTypeId, 0l);
        return (period.equals(0l) && !periodId.equals(0l)) ? periodId : period;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public String toString() {
        return "OrgBooktypePeriod{" +
                "orgId=" + orgId +
                ", booktypeId=" + booktypeId +
                ", periodId=" + periodId +
                ", bookName='" + bookName + '\'' +
                ", checked=" + checked +
                '}';
    }
}
