/*
 * Works out which chart of accounts (account table) each organization uses for a given accounting
 * book type and period, and builds numbered level drop-down items for report forms. Book version
 * rows are loaded for the organizations, grouped by org, and sorted by enable period. A sentinel
 * entry for the old table is added in front of them. Each entry then takes the next entry's enable
 * period as its inclusive upper bound, and the entries whose range holds the target period give
 * the org's table. Orgs that have no version row fall back to the table set on their account book.
 * Both lookups remove the resolved orgs from the caller's list.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

public class ReportFormUtil {

    /**
     * 根据科目表创建会计科目级别下拉框
     *
     * @param accounttableId 科目表ID
     * @return key=levelList、defaultItem；科目表最大级次为0时返回null
     */
    public static Map<String, Object> createAccountLevel(long accounttableId) {
        // Returns null when the table's max level is 0. Otherwise the map holds the list under
        // "levelList" and the first item under "defaultItem".
        DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(accounttableId, "bd_accounttable");
        int level = accounttable.getInt("maxlevel");
        if (level == 0) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        // For example, maxlevel 3 gives items "1", "2" and "3", and "1" is the default.
        List<ComboItem> list = createItemList(level);
        map.put("levelList", list);
        map.put("defaultItem", list.get(0));
        return map;
    }

    @SdkDeprecated
    public static List<ComboItem> createAcctLevel(Object accounttablePK) {
        DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(accounttablePK, "bd_accounttable");
        String accountlevel = accounttable.getString("accountlevel");
        // The level count is the number of dash-separated parts, so "4-2-2" gives 3 levels.
        // String.split drops trailing empty parts, so only a string made of dashes alone gives 0.
        int level = accountlevel.split("-").length;
        if (level == 0) {
            return null;
        }
        return createItemList(level);
    }

    /**
     * Builds one item per level, from 1 up to maxLevel inclusive, with the caption and the value
     * both set to the level's decimal string.
     */
    public static List<ComboItem> createItemList(int maxLevel) {
        List<ComboItem> list = new ArrayList<>(maxLevel);
        for (int i = 1; i <= maxLevel; i++) {
            ComboItem item = new ComboItem();
            String viewStr = String.valueOf(i);
            item.setCaption(new LocaleString(viewStr));
            item.setValue(viewStr);
            list.add(item);
        }
        return list;
    }

    /**
     * 获取每个组织当期使用的科目表
     *
     * @param orgIds       组织id集合
     * @param bookTypeId   核算体系id
     * @param endPeriodId  期间id
     * @return 科目表id列表
     */
    @SdkDeprecated
    public static List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        // 科目表初始化可能发生在当期。1、检查当期或前几期设置启用期间，2、检查无启用期间
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab", "accounttable"}, ",");
        // Organization ids are queried in batches. The rows are ordered by org and then by enable
        // period, newest first, but computeEffectiveTable re-sorts each group, so the later steps
        // do not depend on this order.
        final DynamicObjectCollection col = BatchProcessUtil.batchQueryDynColl(orgIds, batchOrgs -> QueryServiceHelper.query("gl_book_version", selfield,
                new QFilter[]{new QFilter("org", "in", batchOrgs), fbt}, "org, enableperiod desc"));

        /* #region 1-已存在，获取期末有效科目表列表 */
        // key=orgId, v=各版本启用期间列表
        Map<Long, List<BookVersionCompare>> bookVersionCompareMap = new HashMap<>(8);
        // Each org's list is created together with its first row, so no group passed to
        // computeEffectiveTable is empty.
        for (DynamicObject bookVersion : col) {
            long orgId = bookVersion.getLong("org");
            bookVersionCompareMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(new BookVersionCompare(bookVersion));
        }

        /* 计算每个组织在某期对应的科目表id。  key=orgId,v=已经有版本中期末有效的科目表id列表 */
        Map<Long, List<Long>> orgEffectiveTables = computeEffectiveTable(bookVersionCompareMap, endPeriodId);
        Set<Long> acctTableIds = new HashSet<>();
        // The tables of all orgs are merged into one set, so a table shared by several orgs
        // appears once and the result list has no fixed order.
        orgEffectiveTables.values().stream().forEach(x -> acctTableIds.addAll(x));
        // This modifies the caller's list: afterwards it keeps only the orgs that have no book
        // version row, and those are the orgs the fallback below looks up.
        orgIds.removeAll(orgEffectiveTables.keySet());
        /* #endregion */

        /* #region 2- 版本中未找到期间的组织，查找是否有配置科目表，取同级科目表 */
        if (!orgIds.isEmpty()) {
            // The account book filter uses the field "bookstype", while the version query uses
            // "booktype".
            QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);
            // try-with-resources closes the DataSet once every row has been read.
            try (DataSet ds = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs -> {
                QFilter forg1 = new QFilter("org", "in", batchOrgs);
                return QueryServiceHelper.queryDataSet(ReportFormUtil.class.getName(), "gl_accountbook", "accounttable", new QFilter[]{forg1, fbt1}, null);
            })) {
                for (Row row : ds) {
                    acctTableIds.add(row.getLong("accounttable"));
                }
            }
        }
        /* #endregion */
        return new ArrayList<>(acctTableIds);
    }

    /**
     * 计算每个组织在某期对应的科目表id。
     *
     * @return key=orgId,v=已经有版本中期末有效的科目表id列表
     */
    protected static Map<Long, List<Long>> computeEffectiveTable(Map<Long, List<BookVersionCompare>> bookVersionCompareMap,
                                                                 long endPeriodId) {
        // The empty map returned here cannot be modified.
        if (CollectionUtils.isEmpty(bookVersionCompareMap)) {
            return Collections.emptyMap();
        }

        // 将每个组织版本信息转为一个模型类（某个版本启用，上个版本结束期结束时补上），判断有效期内的版本
        // 1、排序得到当前组织的有效期范围（按启用期间升序）
        // 2、向前添加新版本
        // 3、判断版本是否包含目标期间，包含则取该科目表id
        Map<Long, List<Long>> orgEffectiveTables = new HashMap<>(bookVersionCompareMap.size());
        for (Map.Entry<Long, List<BookVersionCompare>> bookVersionCompareEntry : bookVersionCompareMap.entrySet()) {
            List<BookVersionCompare> bookVersionGroup = bookVersionCompareEntry.getValue();
            // Sorts in place by enable period, ascending. The caller's lists are reordered and
            // extended, not copied.
            Collections.sort(bookVersionGroup);
            // 补上小于第一个的老科目表
            long minOldTableId = bookVersionGroup.get(0).getBookVersion().getLong("oldaccttab");
            // The sentinel has lower bound -1 and the old table id, so after re-sorting it comes
            // first unless a real enable period is below -1.
            bookVersionGroup.add(new BookVersionCompare(-1, -1, minOldTableId));
            // 重新排序后并计算group的upper属性，在某期有效的科目就是有科目表id的会被用到
            Collections.sort(bookVersionGroup);
            // Each entry's upper bound becomes the next entry's lower bound, and the last entry
            // keeps its default upper bound. For versions enabled at periods 100 (table A, old
            // table O) and 200 (table B), the ranges are O [-1,100], A [100,200] and B
            // [200,99999999999]. Period 150 gives [A], and period 200 gives [A, B], because both
            // bounds are inclusive.
            for (int i = 0; i < bookVersionGroup.size() - 1; i++) {
                bookVersionGroup.get(i).setUpper(bookVersionGroup.get(i + 1).getLower());
            }
            // 所属期间的科目表
            List<Long> effectiveTableIds = bookVersionGroup.stream()
                .filter((x) -> x.isEffectivePeriod(endPeriodId))
                .map(x -> x.getEffectiveTableId()).collect(Collectors.toList());

            // An org whose ranges all miss the period still gets an entry, holding an empty list.
            orgEffectiveTables.put(bookVersionCompareEntry.getKey(), effectiveTableIds);
        }
        return orgEffectiveTables;
    }

    /**
     * 根据账簿id和期间计算组织对应的科目表id
     *
     * @param endPeriodId 期间id
     * @return key=orgId,v=科目表id
     */
    public static Map<Long, Long> getAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        // 科目表初始化可能发生在当期。1、检查当期或前几期设置启用期间，2、检查无启用期间
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab", "accounttable"}, ",");
        // Loads the same book version rows as getVerAcctTable, but groups them as
        // BookVersionSubCompare entries and passes them to computeTable.
        final DynamicObjectCollection bookvrtion = BatchProcessUtil.batchQueryDynColl(orgIds, batchOrgs -> QueryServiceHelper.query("gl_book_version", selfield,
                new QFilter[]{new QFilter("org", "in", batchOrgs), fbt}, "org, enableperiod desc"));

        /* #region 1.1-已存在，获取期末有效科目表列表 */
        // key=orgId, v=各版本启用期间列表
        Map<Long, List<BookVersionSubCompare>> bookVersionCompareMap = new HashMap<>(8);
        for (DynamicObject bookVersion : bookvrtion) {
            long orgId = bookVersion.getLong("org");
            bookVersionCompareMap.computeIfAbsent(orgId, k -> new ArrayList<>(10)).add(new BookVersionSubCompare(bookVersion));
        }

        /* 2-计算每个组织在某期对应的科目表id */
        // key=orgId,v=有效期间各版本中的科目表id列表
        Map<Long, Set<Long>> orgEffectiveTables = computeTable(bookVersionCompareMap, endPeriodId);
        Map<Long, Long> orgTables = new HashMap<>(orgIds.size());
        for (Map.Entry<Long, Set<Long>> entry : orgEffectiveTables.entrySet()) {
            Set<Long> tables = entry.getValue();
            // 一个组织只能有一个有效科目表
            if (tables.isEmpty() || tables.size() > 1) {
                throw new GLException(GLErrorCode.DATA_ERR, ResManager.loadKDString("获取组织当期可用科目表信息有误。", "ReportFormUtil_0", "fi-gl-common"));
            }
            orgTables.put(entry.getKey(), tables.iterator().next());
        }
        // The caller's list is modified here too, leaving only the orgs that are still unresolved
        // for the account book query.
        orgIds.removeAll(orgTables.keySet());
        /* #endregion */

        /* #region 1.2 版本中未找到期间的组织，查找是否有配置科目表，取同级科目表 */
        if (!orgIds.isEmpty()) {
            QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);
            try (DataSet ds = BatchProcessUtil.batchQueryDataSet(orgIds, batchOrgs -> {
                QFilter forg1 = new QFilter("org", "in", batchOrgs);
                return QueryServiceHelper.queryDataSet(ReportFormUtil.class.getName(), "gl_accountbook", "org,accounttable", new QFilter[]{forg1, fbt1}, null);
            })) {
                for (Row row : ds) {
                    // If several account book rows share an org, the last row read overwrites the
                    // earlier ones.
                    orgTables.put(row.getLong("org"), row.getLong("accounttable"));
                }
            }
        }
        /* #endregion */
        return orgTables;
    }

    /**
     * 计算组织在期末有效的科目表id
     *
     * @return key=orgId,v=期末有效的科目表id集合
     */
    protected static Map<Long, Set<Long>> computeTable(Map<Long, List<BookVersionSubCompare>> bookVersionCompareMap,
                                                       long endPeriodId) {
        // Follows the same steps as computeEffectiveTable, using BookVersionSubCompare entries,
        // but collects the ids into a set, so a repeated table id counts once per org.
        if (CollectionUtils.isEmpty(bookVersionCompareMap)) {
            return Collections.emptyMap();
        }

        // 将每个组织版本信息转为一个模型类（某个版本启用，上个版本结束期结束时补上），判断有效期内的版本
        // 1、排序得到当前组织的有效期范围（按启用期间升序）
        // 2、向前添加新版本
        // 3、判断版本是否包含目标期间，包含则取该科目表id
        Map<Long, Set<Long>> orgEffectiveTables = new HashMap<>(bookVersionCompareMap.size());
        for (Map.Entry<Long, List<BookVersionSubCompare>> bookVersionCompareEntry : bookVersionCompareMap.entrySet()) {
            List<BookVersionSubCompare> bookVersionGroup = bookVersionCompareEntry.getValue();
            Collections.sort(bookVersionGroup);
            // 补上小于第一个的老科目表
            long minOldTableId = bookVersionGroup.get(0).getBookVersion().getLong("oldaccttab");
            // Sentinel for the table in use before the earliest version, as in
            // computeEffectiveTable.
            bookVersionGroup.add(new BookVersionSubCompare(-1, -1, minOldTableId));
            // 排序后并计算group的upper属性，在某期有效的科目就是有科目表id的会被用到
            Collections.sort(bookVersionGroup);
            for (int i = 0; i < bookVersionGroup.size() - 1; i++) {
                bookVersionGroup.get(i).setUpper(bookVersionGroup.get(i + 1).getLower());
            }
            // 所属期间的科目表
            Set<Long> effectiveTableIds = bookVersionGroup.stream()
                    .filter((x) -> x.isEffectivePeriod(endPeriodId))
                    .map(x -> x.getEffectiveTableId()).collect(Collectors.toSet());

            orgEffectiveTables.put(bookVersionCompareEntry.getKey(), effectiveTableIds);
        }
        return orgEffectiveTables;
    }

    //region 模型
    protected static class BookVersionCompare implements Comparable<BookVersionCompare> {

        /**
         * The source row, read by computeEffectiveTable for the earliest version's old table. It
         * is null in sentinel entries.
         */
        private DynamicObject bookVersion;
        protected long lower = -1L;
        /**
         * Only the last entry in a sorted group keeps this default, because setUpper is called on
         * every other entry.
         */
        protected long upper = 99999999999L;
        /**
         * The table in effect from lower to upper: the row's "accounttable" field, or the old
         * table id for a sentinel.
         */
        private long effectiveTableId;

        /**
         * Takes the lower bound from the row's enable period, and leaves upper at its default
         * until setUpper is called.
         */
        public BookVersionCompare(DynamicObject bookVersion) {
            this.bookVersion = bookVersion;
            this.lower = bookVersion.getLong("enableperiod");
            this.effectiveTableId = bookVersion.getLong("accounttable");
        }


        public BookVersionCompare(long lower, long upper, long effectiveTableId) {
            this.lower = lower;
            this.upper = upper;
            this.effectiveTableId = effectiveTableId;
        }

        /**
         * Both bounds are inclusive, so a period equal to a version's enable period matches both
         * that version and the one before it.
         */
        public boolean isEffectivePeriod(long periodId) {
            return periodId >= lower && periodId <= upper;
        }

        public void setUpper(long upper) {
            this.upper = upper;
        }

        public DynamicObject getBookVersion() {
            return bookVersion;
        }

        public long getLower() {
            return lower;
        }

        public long getEffectiveTableId() {
            return effectiveTableId;
        }

        @Override
        public int compareTo(@NotNull BookVersionCompare other) {
            // Ordered by lower bound only, so entries with the same enable period compare as equal
            // and Collections.sort keeps their existing order.
            return Long.compare(this.lower, other.lower);
        }
    }
    //endregion
}
