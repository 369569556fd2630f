package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.MulCurReportUtil;

/**
 * 多组织报表查询参数: unlike QueryParamRpt, which takes the first book only, every selected org with
 * a book of the book type is a child org, with its own local currency and start period.
 */
public class MulOrgQPRpt extends QueryParamRpt {

    private static final long serialVersionUID = 1L;

    /** the periods the query covers, set by callers that spread a query over several periods */
    private Set<Long> periods;

    public MulOrgQPRpt() {
        super();
    }

    public MulOrgQPRpt(FilterInfo filterInfo, String entityId) {
        super(filterInfo, entityId);
    }

    @Override
    protected void initBookRef(FilterInfo filterInfo) {
        List<Long> orgs = getOrgs();
        // With no orgs, or no books for them, childOrg, orgCurMap, orgStartPeriodMap, curLocal and
        // curType are left as they were.
        if (orgs == null || orgs.isEmpty()) {
            return;
        }
        List<AccountBookInfo> books = AccSysUtil.getBookFromAccSys(new HashSet<>(orgs), getBookType());
        if (books.isEmpty()) {
            return;
        }
        // Insertion order keeps the books' order, so the first child org is the first book's org.
        childOrg = new LinkedHashSet<>(books.size());
        orgCurMap = new HashMap<>(books.size());
        orgStartPeriodMap = new HashMap<>(books.size());
        String mulcur = getMulCur();
        for (AccountBookInfo book : books) {
            long orgId = book.getOrgId();
            // The local currency follows the mulcur setting and falls back on the book's base
            // currency.
            long localCur = MulCurReportUtil.getMulCurrency(mulcur, orgId, getBookType(), book.getBaseCurrencyId());
            childOrg.add(orgId);
            orgCurMap.put(orgId, localCur);
            orgStartPeriodMap.put(orgId, book.getStartPeriodId());
        }
        // The first book's local currency stands for the report, as in the single-org query.
        curLocal = orgCurMap.get(books.get(0).getOrgId());
        // Kept if already set. Otherwise it is native when the report currency equals the first
        // book's local currency, and foreign when it does not.
        if (curType == null) {
            curType = curLocal == getCurrency() ? CurType.NATIVE : CurType.FOREIGN;
        }
    }

    /**
     * The selected orgs that have a book of the book type.
     */
    public Set<Long> getFilteredChildOrg() {
        // Returns the field itself, so changes to the set change the query; the empty set given
        // for null is not stored.
        return childOrg == null ? new HashSet<>() : childOrg;
    }

    public void setFilteredChildOrg(Set<Long> childOrg) {
        this.childOrg = childOrg;
    }

    /**
     * All selected orgs, with or without a book.
     */
    public Set<Long> getAllEntityOrgSet() {
        List<Long> orgs = getAllEntityOrgs();
        // A new set each call, with duplicate orgs merged.
        return orgs == null ? new HashSet<>() : new HashSet<>(orgs);
    }

    public Map<Long, Long> getOrgStartPeriodMap() {
        return orgStartPeriodMap == null ? new HashMap<>() : orgStartPeriodMap;
    }

    public Set<Long> getPeriods() {
        return periods;
    }

    public void setPeriods(Set<Long> periods) {
        this.periods = periods;
    }

    /**
     * Sums the sum fields of the data set by the group fields; with no group field every row adds up
     * to one total row. The data set's other fields stay, empty, so the sums line up with its rows.
     */
    public static DataSet gainSumSet(DataSet ds, String[] groupFields, String[] sumFields) {
        String[] fields = ds.getRowMeta().getFieldNames();
        // Null group fields become an empty array, so all rows add up to a single total row.
        GroupbyDataSet group = ds.groupBy(groupFields == null ? new String[0] : groupFields);
        for (String sumField : sumFields) {
            group = group.sum(sumField);
        }
        DataSet sums = group.finish();
        List<String> cols = new ArrayList<>(fields.length);
        for (String field : fields) {
            // A field that is neither grouped nor summed is kept as a null column under its own
            // name. For example, fields a, b and amt, grouped by a and summed on amt, select a,
            // "null b" and amt.
            cols.add(sums.getRowMeta().getFieldIndex(field, false) >= 0 ? field : "null " + field);
        }
        return sums.select(cols.toArray(new String[0]));
    }
}
