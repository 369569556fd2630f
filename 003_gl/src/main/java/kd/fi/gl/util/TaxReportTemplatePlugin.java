/*
 * Keeps the header filters of a report query form consistent: accounting orgs, org view, book
 * type, account table, period type, period and base currency. afterCreateNewData finds the orgs
 * the user may view, limits the org picker, picks a default org and calls setBookInfo. For one org
 * the cascade is setMainView, setBookType, setBT, setBook; for several orgs it is setMulBookType,
 * setBT, setBook. propertyChanged re-enters the cascade at the level of the field that changed.
 * Page cache entries "_permOrgList", "childOrgSet" and "ptSpMap" carry state between these steps,
 * so each must be written before the step that reads it. Two toolbar items open tax assignment
 * dialogs after a function permission check.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Listens to clicks on the header controls and to item clicks on the "toolbarap" toolbar, where
 * itemClick acts only on the two assignment keys.
 */
public class TaxReportTemplatePlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log LOGGER = LogFactory.getLog(TaxReportTemplatePlugin.class);
    private static final String REFRESH = "refresh";
    private static final String REPORTEDIT = "reportedit";
    private static final String EXPORT = "export";
    /**
     * ASSGIN and ASSGINSEARCH serve as control keys, toolbar item keys and the flag passed to
     * taxAssgin and checkPermission.
     */
    private static final String ASSGIN = "tblassign";
    private static final String ASSGINSEARCH = "tblassign_search";
    private static final String PERIOD = "period";
    private static final String ORGVIEW = "orgview";
    private static final String ACCTABLE = "accounttable";
    private static final String PERIODTYPE = "periodtype";
    /**
     * Protected, so subclasses can use the same field keys.
     */
    protected static final String BASE_CURRENCY = "basecurrency";
    protected static final String ORGS = "orgs";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{REFRESH, REPORTEDIT, EXPORT, PERIOD, ASSGIN, ASSGINSEARCH});
        this.addItemClickListeners(new String[]{"toolbarap"});
        BasedataEdit orgViewEdit = (BasedataEdit) this.getControl(ORGVIEW);
        // Makes the org view picker open in the standard list F7 form.
        orgViewEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            param.setFormId("bos_listf7");
        });
        BasedataEdit periodEdit = (BasedataEdit) this.getControl(PERIOD);
        // Adds a period type condition each time the period picker opens, in addition to the start
        // period filter set by setPeriodFilter; with no period type chosen nothing extra is added.
        periodEdit.addBeforeF7SelectListener(evt -> {
            // 按期间类型过滤期间
            DynamicObject periodType = (DynamicObject) this.getModel().getValue(PERIODTYPE);
            if (periodType != null) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                param.getListFilterParameter().getQFilters().
                        add(new QFilter("periodtype", "=", periodType.getLong("id")));
            }
        });
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //控制查询数据权限
        Set<Long> orgSet = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), true, PermissonType.VIEW);
        // setBookType reads this cached set and keeps only child orgs in it; without this entry
        // its permitted set stays empty and no child org survives.
        this.getPageCache().put("_permOrgList", GLUtil.toSerializedString(orgSet));
        //控制组织
        Set<Long> orgPkSet = AccSysUtil.getAcctOrgPkList2(this.getView().getEntityId(), true, PermissonType.VIEW);
        BasedataEdit orgBd = (BasedataEdit) this.getControl(ORGS);
        // The org picker offers only orgs the user may view.
        orgBd.setQFilter(new QFilter("id", "in", orgPkSet));
        //缺省值
        String paramOrg = (String) this.getView().getFormShowParameter().getCustomParam("org");
        // A custom "org" parameter from the caller wins over every computed default.
        if (paramOrg != null) {
            // Long.parseLong throws NumberFormatException if the parameter is not a decimal
            // number.
            long paramOrgId = Long.parseLong(paramOrg);
            this.setDefaultOrg(paramOrgId);
        } else {
            //取缺省核算组织
            long defaultOrgId = AccSysUtil.getDefaultOrgId(this.getView().getEntityId(), true, PermissonType.VIEW);
            // The form's default org is used only if it is among the viewable orgs; otherwise
            // GlFormUtil picks one from that set.
            if (orgPkSet.contains(defaultOrgId)) {
                this.setDefaultOrg(defaultOrgId);
            } else {
                this.setDefaultOrg(GlFormUtil.getDefaultAcctOrg(new ArrayList<>(orgPkSet)));
            }
        }
        // Fills the view, book type, account table and period fields from the org just set.
        this.setBookInfo();
    }

    /**
     * Each row of the multi-select org field holds the org id under "fbasedataid_id"; the returned
     * list is built anew on each call, so getVerAcctTable can remove ids from it without touching
     * the model.
     */
    private List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
        List<Long> orgIds = orgs.stream().map(orgDynObj -> orgDynObj.getLong("fbasedataid_id")).collect(Collectors.toList());
        return orgIds;
    }

    private void setDefaultOrg(Long orgId) {
        // Null or 0 clears the org field; any other id sets it to that single org.
        if (orgId == null || orgId == 0L) {
            this.getModel().setValue(ORGS, (Object) null);
        } else {
            this.getModel().setValue(ORGS, new Long[]{orgId});
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change row is read; its new value is either a DynamicObject or null.
        Object newObj = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            // Every required field shows a tip and stops when cleared, so the cascade below it is
            // not rerun.
            case ORGS:
                if (newObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "TaxReportTemplatePlugin_0", "fi-gl-formplugin"));
                    return;
                }
                this.setBookInfo();
                break;
            case ORGVIEW:
                if (newObj == null) {
                    // A cleared org view stops silently, without a tip.
                    return;
                }
                Long orgViewId = ((DynamicObject) newObj).getLong("id");
                this.setBookType(orgViewId);
                break;
            case "booktype":
                if (newObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择账簿类型。", "TaxReportTemplatePlugin_1", "fi-gl-formplugin"));
                    return;
                }
                Long bookTypeId = ((DynamicObject) newObj).getLong("id");
                this.setBook(bookTypeId);
                break;
            case ACCTABLE:
                if (newObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择科目表。", "TaxReportTemplatePlugin_2", "fi-gl-formplugin"));
                    return;
                }
                // The account table is only checked for presence; choosing one changes no other
                // field.
                break;
            case PERIODTYPE:
                if (newObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择期间类型。", "TaxReportTemplatePlugin_3", "fi-gl-formplugin"));
                    return;
                }
                // setBook stored this map of period type id to start period ids; it limits the
                // period picker to periods from the earliest start onward.
                String ptSpJson = this.getPageCache().get("ptSpMap");
                Map<Long, Set<Long>> ptSpMap = (Map<Long, Set<Long>>) GLUtil.fromSerializedString(ptSpJson);
                long periodType = ((DynamicObject) newObj).getLong("id");
                this.setPeriodFilter(periodType, ptSpMap);
                break;
            case PERIOD:
                if (newObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“期间”。", "TaxReportTemplatePlugin_4", "fi-gl-formplugin"));
                    return;
                }
                long period = ((DynamicObject) newObj).getLong("id");
                // Each call builds a new list, which getVerAcctTable then shrinks.
                List<Long> orgIds = getOrgValue();
                // Nothing is filtered while no book type is set.
                Long btId = (Long) this.getModel().getValue("booktype_id");
                if (btId == null) {
                    break;
                }
                // The tables valid at the chosen period replace the account table choices, and the
                // first one becomes the value; if the list is empty, the account table field is
                // left as it was.
                List<Long> tableIds = this.getVerAcctTable(orgIds, btId, period);
                if (!tableIds.isEmpty()) {
                    BasedataEdit accountTableEdit = (BasedataEdit) this.getControl(ACCTABLE);
                    setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
                    this.getModel().setValue(ACCTABLE, tableIds.get(0));
                }
        }

    }

    /**
     * Returns the account tables in force at endPeriodId for the given orgs and book type. Version
     * rows come sorted by org, then enable period descending. With a single row: a later period
     * gives the new table, the enable period itself gives new and old, an earlier period gives the
     * old one. With several rows, each org takes the new table of its first row whose enable
     * period is not after endPeriodId, else the old table of its last, that is earliest, row. Orgs
     * with no version rows fall back to their account book's table. Ids can repeat in the result.
     */
    private List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        QFilter forg = new QFilter("org", "in", orgIds);
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = StringUtils.join(new String[]{"org", "enableperiod", "oldaccttab", "accounttable"}, ",");
        DynamicObjectCollection col = QueryServiceHelper.query("gl_book_version", selfield, new QFilter[]{forg, fbt}, "org, enableperiod desc");
        // The sizes are only starting capacities; both lists grow as needed.
        List<Long> orgs = new ArrayList(orgIds.size());
        List<Long> acctTableIds = new ArrayList(orgIds.size());
        if (!col.isEmpty()) {
            if (col.size() == 1) {
                DynamicObject obj = col.get(0);
                orgs.add(obj.getLong("org"));
                if (endPeriodId > obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                } else if (endPeriodId == obj.getLong("enableperiod")) {
                    acctTableIds.add(obj.getLong("accounttable"));
                    acctTableIds.add(obj.getLong("oldaccttab"));
                } else {
                    acctTableIds.add(obj.getLong("oldaccttab"));
                }
            } else {
                // org and acctTableId hold the previous row's org and old table, so a change of
                // org can still settle the org just left.
                long org = 0L;
                int size = col.size();
                long acctTableId = 0L;
                int i = 0;
                for (DynamicObject rec : col) {
                    ++i;
                    // When the org changes and the previous org had no covering version, that org
                    // gets the old table of its earliest version.
                    if (org != 0L && org != rec.getLong("org") && !orgs.contains(org)) {
                        acctTableIds.add(acctTableId);
                        orgs.add(org);
                    }
                    // Once this row's org is in orgs, its remaining rows are skipped.
                    if (!orgs.contains(rec.getLong("org"))) {
                        // Example for end period 250 with org 1 at 300 then 200: the 300 row is
                        // passed over, and the 200 row gives its new table and marks org 1 as
                        // done.
                        if (endPeriodId >= rec.getLong("enableperiod")) {
                            acctTableIds.add(rec.getLong("accounttable"));
                            orgs.add(rec.getLong("org"));
                        } else if (size == i) {
                            // The last row contributes its old table, so the final org still
                            // yields a table if no version covered the period.
                            acctTableIds.add(rec.getLong("oldaccttab"));
                            orgs.add(rec.getLong("org"));
                        }
                    }
                    org = rec.getLong("org");
                    acctTableId = rec.getLong("oldaccttab");
                }
            }
        }

        // Changes the caller's list, leaving only orgs that got no table from the version rows.
        orgIds.removeAll(orgs);
        // The account-book fallback runs for every org that got no table from the version rows.
        if (!orgIds.isEmpty()) {
            // The lambda receives a batch of the remaining org ids and queries account books of
            // this book type for them.
            DataSet ds = BatchProcessUtil.batchQueryDataSet(orgIds, (batchData) -> {
                return QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "accounttable", new QFilter[]{new QFilter("org", "in", batchData), new QFilter("bookstype", "=", bookTypeId)}, (String) null);
            });
            // Does by hand what try-with-resources does: the DataSet is always closed, and a close
            // error is added as suppressed to an error already thrown.
            Throwable primaryError = null;

            try {
                Iterator rowIterator = ds.iterator();

                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    // Each account book row adds its table, with no check for duplicates.
                    acctTableIds.add(row.getLong("accounttable"));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (ds != null) {
                    if (primaryError != null) {
                        try {
                            ds.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        ds.close();
                    }
                }

            }
        }

        return acctTableIds;
    }


    /**
     * 设置账簿信息（视图、账簿类型、账簿、科目表、期间类型、启用期间、当前期间）
     */
    protected void setBookInfo() {
        List<Long> orgIds = getOrgValue();
        // Exactly one org takes the view-based path; none or several take the union path with the
        // view field hidden.
        if (orgIds.size() == 1) {
            setMainView(orgIds.get(0));
        } else {
            setMulBookType(orgIds);
        }
    }

    private void setMulBookType(List<Long> orgList) {

        // Org views are used only for a single org, so the field is cleared and hidden here.
        this.getModel().setValue(ORGVIEW, null);
        this.getView().setVisible(Boolean.FALSE, new String[]{ORGVIEW});
        Long defaultBookType = null;
        // 账簿类型并集
        Set<Long> bookTypes = new LinkedHashSet<>();
        QFilter orgFiler = new QFilter("org", "in", orgList);
        // 数据权限
        List<Long> ids = AccSysUtil.getBookTypeDataPermission(orgList);
        if (ids != null) {
            orgFiler = orgFiler.and(new QFilter("bookstype", "in", ids));
        }
        QFilter entityFilter = new QFilter("isbizunit", "=", true);
        // Only account books of business unit orgs are read; each row gives the org, its book type
        // and that type's accounting type.
        DynamicObjectCollection btCol = QueryServiceHelper.query("gl_accountbook",
                "org,bookstype id, bookstype.accounttype type", new QFilter[]{orgFiler, entityFilter});
        Set<Long> childOrg = new HashSet<>();
        for (DynamicObject bt : btCol) {
            bookTypes.add(bt.getLong("id"));
            // 缺省 - 账簿类型的核算类型为 1
            if ("1".equals(bt.getString("type"))) {
                defaultBookType = bt.getLong("id");
            }
            childOrg.add(bt.getLong("org"));
        }
        // setBook reads this set of orgs that have a matching book.
        this.getPageCache().put("childOrgSet", GLUtil.toSerializedString(childOrg));
        // 缺省 - 第一个账簿类型
        if (defaultBookType == null && bookTypes.size() > 0) {
            // LinkedHashSet keeps query order, so the fallback is the first book type returned.
            defaultBookType = bookTypes.iterator().next();
        }
        if (defaultBookType == null) {
            // With no book type found, the method returns and book type, table and period fields
            // keep their earlier values.
            return;
        }
        this.setBT(bookTypes, defaultBookType);
    }

    /**
     * Uses the first view id in the set's iteration order as default, or 0 when the org has no
     * view.
     */
    private void setMainView(Long orgId) {
        Set<Long> mainViewIds = AccSysUtil.getViewByOrg(orgId);
        Long defaultViewId = Long.valueOf(0L);
        if (mainViewIds.size() > 0) {
            defaultViewId = mainViewIds.iterator().next();
        }
        BasedataEdit orgViewEdit = (BasedataEdit) this.getControl(ORGVIEW);
        setF7ClickFilter(orgViewEdit, new QFilter("id", "in", mainViewIds));
        // The view field is shown only when there is a choice to make, and also when there is none
        // at all.
        this.getView().setVisible(mainViewIds.size() != 1, new String[]{ORGVIEW});
        this.getModel().setValue(ORGVIEW, defaultViewId);
        this.setBookType(defaultViewId);
    }


    /**
     * 设置账簿类型
     */
    protected void setBookType(Long orgViewId) {
        List<Long> orgList = getOrgValue();
        Set<Long> orgParent = new HashSet<>();
        if (orgList.size() != 0) {
            orgParent.addAll(orgList);
        }
        //获取所有核算组织（核算下属+包含自身）
        Set<Long> childOrgSet = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, true);
        //获取有查询权限的核算组织
        Set<Long> permOrg = new HashSet<>();
        String permOrgJson = this.getPageCache().get("_permOrgList");
        if (permOrgJson != null) {
            permOrg = (Set<Long>) GLUtil.fromSerializedString(permOrgJson);
        }
        // Keeps only child orgs the user may view; with no cached permission set, none remain.
        childOrgSet.retainAll(permOrg);

        // Maps view id to org id to the book type ids that org has in that view.
        Map<Long, Map<Long, List<Long>>> viewOrgBTMap = AccSysUtil.getViewOrgBTMap();
        Set<Long> bookTypes = new HashSet<>();
        Map<Long, List<Long>> orgBTMap = viewOrgBTMap.get(orgViewId);
        if (orgBTMap != null) {
            // Drops child orgs with no books in this view. The cache is rewritten only when the
            // view has a mapping; otherwise an earlier "childOrgSet" entry stays.
            childOrgSet.retainAll(orgBTMap.keySet());
            this.getPageCache().put("childOrgSet", GLUtil.toSerializedString(childOrgSet));
            for (Map.Entry<Long, List<Long>> listEntry : orgBTMap.entrySet()) {
                Long org = listEntry.getKey();
                if (childOrgSet.contains(org)) {
                    bookTypes.addAll(listEntry.getValue());
                }
            }
        }

        // Stays 0 when no book type passes the filters.
        long defaultBookType = 0L;
        // 数据权限
        List<Long> orgIds = new ArrayList<>();
        orgIds.addAll(childOrgSet);
        List<Long> btIds = AccSysUtil.getBookTypeDataPermission(orgIds);
        if (btIds != null) {
            bookTypes.retainAll(btIds);
        }
        QFilter fbt = new QFilter("id", "in", bookTypes);
        DynamicObjectCollection btDyn = QueryServiceHelper.query("bd_accountbookstype", "id,accounttype", new QFilter[]{fbt});
        // Each row overwrites the default, and the loop stops at the first with accounting type
        // "1". For rows typed 2, 1, 3 the second row wins; with no type "1" row the last one does.
        for (DynamicObject bt : btDyn) {
            defaultBookType = bt.getLong("id");
            if ("1".equals(bt.getString("accounttype"))) {
                defaultBookType = bt.getLong("id");
                break;
            }
        }
        this.setBT(bookTypes, defaultBookType);
    }

    /**
     * Limits the book type picker to the given ids, shows it only with more than one choice, sets
     * the default and goes on to setBook.
     */
    private void setBT(Collection<Long> bookTypes, long defaultBookType) {
        IDataModel model = this.getModel();
        BasedataEdit bookTypeEdit = (BasedataEdit) this.getControl("booktype");
        setF7ClickFilter(bookTypeEdit, new QFilter("id", "in", bookTypes));
        this.getView().setVisible(bookTypes.size() > 1, new String[]{"booktype"});
        model.setValue("booktype", defaultBookType);
        this.setBook(defaultBookType);
    }


    /**
     * Loads the books of the cached child orgs for this book type and takes every default from the
     * first book. It caches the start periods per period type, limits the period picker and
     * resolves the account tables in force at the default current period. The default table is
     * kept when it is among those, else the first one is used; with none, the picker falls back to
     * every book's table. Then period type, period and base currency are set. With no books, each
     * default stays 0.
     */
    protected void setBook(Long bookTypeId) {
        IDataModel model = this.getModel();
        Set<Long> childOrgSet = new HashSet<>();
        String childOrgJson = this.getPageCache().get("childOrgSet");
        if (childOrgJson != null) {
            childOrgSet = (Set<Long>) GLUtil.fromSerializedString(childOrgJson);
        }
        List<AccountBookInfo> bookInfoList = AccSysUtil.getBookFromAccSys(childOrgSet, bookTypeId);
        Set<Long> accountTables = new HashSet(bookInfoList.size());
        Set<Long> periodTypes = new HashSet(bookInfoList.size());
        Long defaultAccountTable = 0L;
        long defaultPeriodType = 0;
        long defaultBaseCur = 0;
        long defaultCurPeriod = 0;
        Map<Long, Set<Long>> ptSpMap = new HashMap();
        for (int i = 0; i < bookInfoList.size(); i++) {
            AccountBookInfo book = bookInfoList.get(i);
            long periodtype = book.getPeriodTypeId();
            long startperiod = book.getStartPeriodId();
            long accountTableId = book.getAccountTableId();
            long baseCurrencyId = book.getBaseCurrencyId();
            // Records startperiod under its period type in ptSpMap, which setPeriodFilter reads as
            // one set per type.
            GlFormUtil.putMap(ptSpMap, periodtype, startperiod);
            periodTypes.add(periodtype);
            accountTables.add(accountTableId);
            if (i == 0) {
                defaultAccountTable = accountTableId;
                defaultPeriodType = periodtype;
                defaultCurPeriod = book.getCurPeriodId();
                defaultBaseCur = baseCurrencyId;
            }
        }
        this.getPageCache().put("ptSpMap", GLUtil.toSerializedString(ptSpMap));
        this.setPeriodFilter(defaultPeriodType, ptSpMap);
        List<Long> orgIds = getOrgValue();
        // Reads the book type back from the model, where setBT has just stored it.
        long btId = (Long) this.getModel().getValue("booktype_id");
        List<Long> tableIds = this.getVerAcctTable(orgIds, btId, defaultCurPeriod);
        if (!tableIds.isEmpty()) {
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl(ACCTABLE);
            setF7ClickFilter(accountTableEdit, new QFilter("id", "in", tableIds));
            // Example: version tables [7, 9] with a default of 9 keep 9; with a default of 5 table
            // 7 is chosen.
            if (tableIds.contains(defaultAccountTable)) {
                model.setValue("accounttable", defaultAccountTable);
            } else {
                model.setValue("accounttable", tableIds.get(0));
            }
        } else {
            model.setValue("accounttable", defaultAccountTable);
            BasedataEdit accountTableEdit = (BasedataEdit) this.getControl(ACCTABLE);
            setF7ClickFilter(accountTableEdit, new QFilter("id", "in", accountTables));
        }
        BasedataEdit periodTypeEdit = (BasedataEdit) this.getControl("periodtype");
        setF7ClickFilter(periodTypeEdit, new QFilter("id", "in", periodTypes));
        model.setValue("periodtype", defaultPeriodType);
        model.setValue("period", defaultCurPeriod);
        model.setValue(BASE_CURRENCY, defaultBaseCur);
    }

    /**
     * Lets the period picker show ids from the lowest start period of the books with this period
     * type; for start periods {5, 3} the filter is id >= 3.
     */
    private void setPeriodFilter(long periodType, Map<Long, Set<Long>> ptSpMap) {
        BasedataEdit period = (BasedataEdit) this.getControl(PERIOD);
        Set<Long> spSet = ptSpMap.get(periodType);
        Long minPeriod;
        if (spSet != null && spSet.size() != 0) {
            minPeriod = Collections.min(spSet);
        } else {
            minPeriod = null;
        }

        this.setF7ClickFilter(period, new QFilter("id", ">=", minPeriod));
    }

    /**
     * Replaces every filter the picker had with this single one, so the later call of the cascade
     * wins.
     */
    private void setF7ClickFilter(BasedataEdit edit, QFilter qFilter) {
        List<QFilter> list = new ArrayList();
        list.add(qFilter);
        edit.setQFilters(list);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Item keys other than the two assignment keys are ignored.
        String key = evt.getItemKey();
        if (ASSGIN.equals(key)) {
            this.taxAssgin(ASSGIN);
        } else if (ASSGINSEARCH.equals(key)) {
            this.taxAssgin(ASSGINSEARCH);
        }
    }

    /**
     * Opens the tax assignment form or its query form for one org. It needs exactly one selected
     * org, a function permission for that org, and non-zero org view, book type and account table.
     * flag chooses both the target form and the permission item.
     */
    public void taxAssgin(String flag) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        List<Long> orgIds = getOrgValue();
        if (orgIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "TaxReportTemplatePlugin_5", "fi-gl-formplugin"));
            return;
        } else if (orgIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单个组织进行分配。", "TaxReportTemplatePlugin_6", "fi-gl-formplugin"));
            return;
        }
        Long orgId = orgIds.get(0);
        String entityNumber = view.getFormShowParameter().getFormId();
        // Must pass before any dialog is built; a failure names the form in an error notification.
        boolean checkPermissionRes = this.checkPermission(flag, orgId, entityNumber);
        if (!checkPermissionRes) {
            String entityName = view.getFormShowParameter().getFormName();
            if (ASSGIN.equals(flag)) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。", "TaxReportTemplatePlugin_8", "fi-gl-formplugin", new Object[]{entityName}));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“%s”的“分配查询”操作的功能权限。", "TaxReportTemplatePlugin_9", "fi-gl-formplugin", new Object[]{entityName}));
            }
            return;
        }
        Long orgViewId = (Long) model.getValue("orgview_id");
        Long bookTypeId = (Long) model.getValue("booktype_id");
        Long accTableId = (Long) model.getValue("accounttable_id");
        // Each of the four ids must be set and non-zero; a cleared basedata field reads as null or
        // 0 here.
        if (orgId != null && orgId != 0L && orgViewId != null && orgViewId != 0L && bookTypeId != null && bookTypeId != 0L && accTableId != null && accTableId != 0L) {
            FormShowParameter showParameter = new FormShowParameter();
            String formId = "";
            if (ASSGIN.equals(flag)) {
                formId = "gl_taxassign";
            } else if (ASSGINSEARCH.equals(flag)) {
                formId = "gl_taxassignquery";
            }
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(false);
            String type = "";
            // Maps the calling report form to a type key; any other form passes an empty type.
            if ("gl_balancesheet".equals(entityNumber)) {
                type = "balancesheet";
            } else if ("gl_showincome".equals(entityNumber)) {
                type = "income";
            } else if ("gl_taxshow".equals(entityNumber)) {
                type = "taxshow";
            } else if ("gl_cashflowstat".equals(entityNumber)) {
                type = "cashflow";
            }
            showParameter.setCustomParam("entityNumber", view.getEntityId());
            showParameter.setCustomParam("type", type);
            showParameter.setCustomParam("orgId", orgId);
            showParameter.setCustomParam("orgViewId", orgViewId);
            showParameter.setCustomParam("bookTypeId", bookTypeId);
            showParameter.setCustomParam("accTableId", accTableId);
            // The cached string, possibly null, is passed as it is.
            String isLeafOrg = this.getPageCache().get("isLeafOrg");
            showParameter.setCustomParam("isLeafOrg", isLeafOrg);
            view.showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("组织、视图、账簿类型、科目表为必录项，填写后才可分配。", "TaxReportTemplatePlugin_7", "fi-gl-formplugin"));
        }
    }

    /**
     * Only the four report forms are checked; any other form is always allowed. flag selects one
     * of two permission items, where any value other than ASSGIN gives the query item. The result
     * holds if the user has rights on all orgs or on orgId.
     */
    protected boolean checkPermission(String flag, Long orgId, String entityNumber) {
        if (!"gl_taxshow".equals(entityNumber) && !"gl_cashflowstat".equals(entityNumber) && !"gl_balancesheet".equals(entityNumber) && !"gl_showincome".equals(entityNumber)) {
            return true;
        } else {
            String appId = AppMetadataCache.getAppInfo("gl").getId();
            long userId = RequestContext.get().getCurrUserId();
            String permItemId;
            if (flag.equals(ASSGIN)) {
                permItemId = "80513208000000ac";
            } else {
                permItemId = "16G+KEKP9Z59";
            }

            HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, entityNumber, permItemId);
            // Logs the lookup inputs and the permitted orgs only when debug tracing is on.
            if (DebugTrace.enable()) {
                LOGGER.info("current_entity : {}; _userId : {}; _orgId : {}; _permItemId : {}; _allPermOrgs : {}", entityNumber, userId, orgId, permItemId, DebugTraceHelper.toString(hasPermOrg.getHasPermOrgs()));
            }

            // A null permission result counts as no permission.
            return null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().contains(orgId));
        }
    }
}
