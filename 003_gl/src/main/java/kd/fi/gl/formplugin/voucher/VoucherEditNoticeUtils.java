/*
 * Drives notice display and row locking on the voucher edit form. On a click in the "entries"
 * grid, handleNoticeOnVoucherEditView looks up the account notice and the cash flow notice of the
 * clicked entry. It embeds a list form for each inside its panel and shows a panel only when it
 * has notices. For status "B", lockEntryByNoticeCheckStatus gathers entry ids tied to
 * check-relation records, or to notices that already produced vouchers. It disables key fields on
 * the first-page rows and caches three JSON id sets in the cache manager. afterEntryGridBindData
 * and deletable only read those cached sets, so they lock rows or block deletes only after
 * lockEntryByNoticeCheckStatus has filled the cache.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.NoticeData;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VoucherEditNoticeUtils {
    /**
     * Keys in the VoucherEditCacheManager under which three JSON sets of entry ids are stored:
     * entries linked to checked notices, cash-account entries, and entries whose notices already
     * produced vouchers.
     */
    private static final String CASH_NOTICE = "cash_notice";
    private static final String CHECKED_NOTICE = "checked_notice";
    private static final String GENERATED_NOTICE = "generated_notice";
    /**
     * Keys of the container controls that the notice list form is shown into;
     * showNoticeOnVoucherEdit returns 0 when the view has no such control.
     */
    private static final String ACPANEL = "acpanel";
    private static final String CFPANEL = "cfpanel";
    /**
     * Keys of the panels whose visibility follows the notice count of the clicked entry.
     */
    private static final String ACP = "acp";
    private static final String CFP = "cfp";

    /**
     * Fetched from the service factory on each call; used only to find account notices that
     * already have bill-to-voucher relations.
     */
    private static IDAPService getDAPService(){
        return GLServiceFactory.getService(IDAPService.class);
    }

    /**
     * Only static members, so the private constructor stops instantiation.
     */
    private VoucherEditNoticeUtils() {
    }

    /**
     * Sets panel visibility from the counts returned by the notice lookups, so an entry with no
     * notices hides both panels.
     */
    protected static void handleNoticeOnVoucherEditView(RowClickEvent evt, IFormView voucherEditView, Long orgId, String voucherStatus) {
        if (voucherEditView == null) {
            return;
        }

        // Status "A", a missing event, a source that is not a grid, or a negative row hides both
        // panels before any query runs.
        if ("A".equals(voucherStatus) || null == evt || !(evt.getSource() instanceof EntryGrid) || evt.getRow() < 0) {
            setNoticePanelVisiable(0, ACP, voucherEditView);
            setNoticePanelVisiable(0, CFP, voucherEditView);
            return;
        }

        EntryGrid voucherEntryGrid = (EntryGrid)evt.getSource();
        String entryKey = voucherEntryGrid.getKey();
        // Clicks on any other grid leave the panels as they were.
        if ("entries".equals(entryKey)) {
            int row = evt.getRow();
            DynamicObject entryRowEntity = voucherEditView.getModel().getEntryRowEntity("entries", row);
            if (entryRowEntity == null) {
                setNoticePanelVisiable(0, ACP, voucherEditView);
                setNoticePanelVisiable(0, CFP, voucherEditView);
            } else {
                long voucherEntryId = entryRowEntity.getLong("id");
                int acNoticeCounts = showACNoticeOnVoucherEdit(voucherEditView, orgId, voucherEntryId);
                setNoticePanelVisiable(acNoticeCounts, ACP, voucherEditView);
                int cfNoticeCounts = showCFNoticeOnVoucherEdit(voucherEditView, orgId, voucherEntryId);
                setNoticePanelVisiable(cfNoticeCounts, CFP, voucherEditView);
                // When more than one cash flow notice is shown and "ischeck" is not "c", the main
                // cash flow fields are disabled for the whole form. For example, a count of 2
                // disables them, while a count of 1 leaves them editable.
                if (cfNoticeCounts > 1 && !"c".equals(voucherEditView.getModel().getValue("ischeck"))) {
                    voucherEditView.setEnable(false, new String[]{"maincf", "maincfamt", "mcfassgrp"});
                }

            }
        }
    }

    /**
     * Does nothing unless the status is "B" and a view is given. Each query's rows are read fully
     * into sets before the next query runs, and the cache is written only when some entry is
     * checked or generated.
     */
    protected static void lockEntryByNoticeCheckStatus(IFormView voucherEditView, String voucherStatus, VoucherEditCacheManager cacheManager) {
        if ("B".equals(voucherStatus) && null != voucherEditView){
            IDataModel voucherModel = voucherEditView.getModel();
            long voucherId = voucherModel.getDataEntity().getLong("id");
            QFilter voucherIdFilter = new QFilter(NoticeData.VOUCHER_ID_FIELD, "=", voucherId);
            QFilter opVoucherIdFilter = new QFilter(NoticeData.OP_VOUCHER_ID_FIELD, "=", voucherId);
            // Collects entry ids from relation records on either side: ENTRY_ID_FIELD where this
            // voucher is the own side, and OP_ENTRY_ID_FIELD where it is the opposite side.
            Set<Long> checkedEntries = new HashSet(10);

            DataSet logAcEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_acnotice_relation", NoticeData.ENTRY_ID_FIELD, voucherIdFilter.toArray(), (String)null);
            // Each data set is closed on every path. If reading failed, an error from close is
            // added as suppressed, so the read error is the one that propagates.
            Throwable logAcEntryFailure =null;
            try{
                for (Row row : logAcEntrySet){
                    checkedEntries.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
                }
            } catch (Throwable error) {
                logAcEntryFailure = error;
                throw error;
            }finally {
                if (logAcEntrySet != null)
                {
                    if (logAcEntryFailure != null) {
                        try {
                            logAcEntrySet.close();
                        } catch (Throwable closeError) {
                            logAcEntryFailure.addSuppressed(closeError);
                        }
                    }
                    else {
                        logAcEntrySet.close();
                    }
                }

            }


            DataSet logAcOpEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_acnotice_relation", NoticeData.OP_ENTRY_ID_FIELD, opVoucherIdFilter.toArray(), (String)null);
            Throwable logAcOpEntryFailure =null;
            try{
                for(Row row : logAcOpEntrySet) {
                    checkedEntries.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
                }
            } catch (Throwable error) {
                logAcOpEntryFailure = error;
                throw error;
            }finally {
                if (logAcOpEntrySet != null)
                {
                    if (logAcOpEntryFailure != null) {
                        try {
                            logAcOpEntrySet.close();
                        } catch (Throwable closeError) {
                            logAcOpEntryFailure.addSuppressed(closeError);
                        }
                    }
                    else {
                        logAcOpEntrySet.close();
                    }
                }

            }


            // Cash flow relations are kept apart because a non-empty result also locks every
            // cash-account entry below.
            Set<Long> checkedCfEntryIds = new HashSet(10);
            DataSet logCfEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_cfnotice_relation", NoticeData.ENTRY_ID_FIELD, voucherIdFilter.toArray(), (String)null);
            Throwable logCfEntryFailure =null;
            try{
                for(Row row : logCfEntrySet) {
                    checkedCfEntryIds.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
                }
            } catch (Throwable error) {
                logCfEntryFailure = error;
                throw error;
            }finally {
                if (logCfEntrySet != null)
                {
                    if (logCfEntryFailure != null) {
                        try {
                            logCfEntrySet.close();
                        } catch (Throwable closeError) {
                            logCfEntryFailure.addSuppressed(closeError);
                        }
                    }
                    else {
                        logCfEntrySet.close();
                    }
                }

            }


            DataSet logCfOpEntrySet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), "gl_cfnotice_relation", NoticeData.OP_ENTRY_ID_FIELD, opVoucherIdFilter.toArray(), (String)null);
            Throwable logCfOpEntryFailure =null;
            try{
                for(Row row : logCfOpEntrySet) {
                    checkedCfEntryIds.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
                }
            } catch (Throwable error) {
                logCfOpEntryFailure = error;
                throw error;
            }finally {
                if (logCfOpEntrySet != null)
                {
                    if (logCfOpEntryFailure != null) {
                        try {
                            logCfOpEntrySet.close();
                        } catch (Throwable closeError) {
                            logCfOpEntryFailure.addSuppressed(closeError);
                        }
                    }
                    else {
                        logCfOpEntrySet.close();
                    }
                }

            }



            Set<Long> generatedEntryIds = new HashSet(10);
            Map<Long, Long> sourceIdToVchEntryIdMap = new HashMap(8);
            // Maps each account notice of this voucher to its voucher entry id, so that notice ids
            // returned by the service can be turned back into entry ids.
            DataSet dataSet = DB.queryDataSet(VoucherEditNoticeUtils.class.getName(), DBRoute.of("fi"), "select fid ,fvoucherentryid from t_gl_acnotice where fvoucherid = ?", new Object[]{voucherId});
            Throwable dataSetFailure =null;
            try{
                for (Row row : dataSet){
                    sourceIdToVchEntryIdMap.put(row.getLong("fid"),row.getLong("fvoucherentryid"));
                }
            } catch (Throwable error) {
                dataSetFailure = error;
                throw error;
            }finally {
                if (dataSet != null)
                {
                    if (dataSetFailure != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeError) {
                            dataSetFailure.addSuppressed(closeError);
                        }
                    }
                    else {
                        dataSet.close();
                    }
                }

            }


            // The service is called only when the voucher has account notices.
            if (!sourceIdToVchEntryIdMap.isEmpty()){
                Set<Long> sourceIds = sourceIdToVchEntryIdMap.keySet();
                // A notice that has a bill-to-voucher relation has already produced a voucher, and
                // its entry id goes into generatedEntryIds.
                BillToVchRelationDto voucherRelations = getDAPService().getBillToVchReDtoByBillTypeAndIds("gl_acnotice", sourceIds);
                for (BillToVchRelationDto.BillToVoucherRelation relation : voucherRelations){
                    Long billId = relation.getBillId();
                    Long vchEntryId = sourceIdToVchEntryIdMap.get(billId);
                    generatedEntryIds.add(vchEntryId);
                }
            }

            // Cash flow checked ids are merged into checkedEntries, so deletable reports them with
            // the checked-notice message.
            boolean hasCheckedCF = false;
            if (!checkedCfEntryIds.isEmpty()) {
                hasCheckedCF = true;
                checkedEntries.addAll(checkedCfEntryIds);
            }

            if (!checkedEntries.isEmpty() || !generatedEntryIds.isEmpty()) {
                DynamicObjectCollection entries = voucherModel.getEntryEntity("entries");
                Set<Long> checkedNoticeEntries = new HashSet(entries.size());
                Set<Long> checkedNoticeCashEntries = new HashSet(entries.size());
                EntryGrid grid = voucherEditView.getControl("entries");
                // Rows beyond this size are not locked in this loop; rows bound later are locked
                // by afterEntryGridBindData from the cached sets.
                int size = getSplitSize(entries, grid);
                int i = 0;
                // Branches are tried in order: checked first, then a cash account when any cash
                // flow notice is checked, then generated. The first matching branch decides the
                // set an entry is recorded in.
                for (DynamicObject entry : entries) {
                    long pkValue = entry.getLong("id");
                    if (checkedEntries.contains(pkValue)) {
                        if (i <= size) {
                            // The row index is derived from the entry's seq, so seq 1 maps to row
                            // 0.
                            lockEntry(entry.getInt("seq") - 1, voucherEditView);
                        }
                        checkedNoticeEntries.add(pkValue);
                    } else if (hasCheckedCF) {
                        DynamicObject acct = entry.getDynamicObject("account");
                        if (GLUtil.isCashAcct(acct)) {
                            if (i <= size) {
                                lockEntry(entry.getInt("seq") - 1, voucherEditView);
                            }
                            checkedNoticeCashEntries.add(pkValue);
                        }
                    } else if (generatedEntryIds.contains(pkValue)) {
                        if (i <= size) {
                            lockEntry(entry.getInt("seq") - 1, voucherEditView);
                        }
                    }
                    i++;
                }

                // Cached as JSON so that later form events can rebuild the sets without querying
                // again.
                cacheManager.set(CHECKED_NOTICE, SerializationUtils.toJsonString(checkedNoticeEntries));
                cacheManager.set(CASH_NOTICE, SerializationUtils.toJsonString(checkedNoticeCashEntries));
                cacheManager.set(GENERATED_NOTICE, SerializationUtils.toJsonString(generatedEntryIds));
            }


        }
    }

    // Rows shown on the first page when the grid is paged, otherwise all rows.
    private static int getSplitSize(DynamicObjectCollection col, EntryGrid grid) {


        // Setting the system property "billmodel.splitpage" to true treats the grid as paged even
        // if the grid itself is not. For example, with 50 page rows and 30 entries the size is
        // capped at 30.
        String split = System.getProperty("billmodel.splitpage");
        int size;
        if (!grid.isSplitPage() && (split == null || !Boolean.parseBoolean(split))) {
            size = col.size();
        } else {
            size = grid.getPageRow();
            if (size > col.size()) {
                size = col.size();
            }
        }
        return size;
    }

    /**
     * Runs only for status "B". It rebuilds the three cached sets and treats a blank cache value
     * as an empty set. Each bound row whose entry id is in any of the sets is locked at its row
     * index.
     */
    protected static void afterEntryGridBindData(IFormView voucherEditView, String voucherStatus, List<RowDataEntity> rowDatas, VoucherEditCacheManager cacheManager) {
        if ("B".equals(voucherStatus) && null != voucherEditView) {
            String lockNotices = cacheManager.get(CHECKED_NOTICE);
            String cashNotices = cacheManager.get(CASH_NOTICE);
            String generatedNotices = cacheManager.get(GENERATED_NOTICE);
            Set<Long> checkedNoticeEntries = StringUtils.isNotBlank(lockNotices) ? SerializationUtils.fromJsonString(lockNotices, Set.class) : Collections.emptySet();
            Set<Long> checkedNoticeCashEntries = StringUtils.isNotBlank(cashNotices) ? SerializationUtils.fromJsonString(cashNotices, Set.class) : Collections.emptySet();
            Set<Long> generatedNoticeEntries = StringUtils.isNotBlank(generatedNotices) ? SerializationUtils.fromJsonString(generatedNotices, Set.class) : Collections.emptySet();
            if (!checkedNoticeEntries.isEmpty() || !checkedNoticeCashEntries.isEmpty() || !generatedNoticeEntries.isEmpty()) {
                for (RowDataEntity rowData : rowDatas) {
                    long entryId = rowData.getDataEntity().getLong("id");
                    if (!checkedNoticeEntries.contains(entryId) && !checkedNoticeCashEntries.contains(entryId) && !generatedNoticeEntries.contains(entryId)) {
                        continue;
                    }

                    lockEntry(rowData.getRowIndex(), voucherEditView);
                }
            }
        }
    }

    /**
     * Returns false and cancels the event when the row's entry id is in a cached set. The sets are
     * checked in order (checked, cash, generated), and the first match picks the error message.
     * The status is read from the model's "billstatus". A status other than "B", a null view or
     * event, a negative row, a missing row, or a row without a primary key all return true.
     */
    protected static boolean deletable(IFormView voucherEditView, BeforeDeleteRowEventArgs e, int row, VoucherEditCacheManager cacheManager) {
        if (null != voucherEditView && null != e && row >= 0) {
            IDataModel voucherEditModel = voucherEditView.getModel();
            Object status = voucherEditModel.getValue("billstatus");
            if (!"B".equals(status)) {
                return true;
            } else {
                DynamicObject entryRowEntity = voucherEditModel.getEntryRowEntity("entries", row);
                if (null != entryRowEntity && null != entryRowEntity.getPkValue()) {
                    String lockNotices = cacheManager.get(CHECKED_NOTICE);
                    // Reused for each of the three cached sets in turn.
                    Set checkedNoticeEntries;
                    if (StringUtils.isNotBlank(lockNotices)) {
                        checkedNoticeEntries = SerializationUtils.fromJsonString(lockNotices, Set.class);
                        if (checkedNoticeEntries.contains(entryRowEntity.getLong("id"))) {
                            voucherEditView.showErrorNotification(ResManager.loadKDString("此分录的通知单已勾稽，无法删除。", "VoucherEditNoticeUtils_0", "fi-gl-formplugin", new Object[0]));
                            e.setCancel(true);
                            return false;
                        }
                    }

                    lockNotices = cacheManager.get(CASH_NOTICE);
                    if (StringUtils.isNotBlank(lockNotices)) {
                        checkedNoticeEntries = SerializationUtils.fromJsonString(lockNotices, Set.class);
                        if (checkedNoticeEntries.contains(entryRowEntity.getLong("id"))) {
                            voucherEditView.showErrorNotification(ResManager.loadKDString("此凭证包含已勾稽的现金流量通知单，无法删除包含现金科目的分录。", "VoucherEditNoticeUtils_1", "fi-gl-formplugin", new Object[0]));
                            e.setCancel(true);
                            return false;
                        }
                    }

                    lockNotices = cacheManager.get(GENERATED_NOTICE);
                    if (StringUtils.isNotBlank(lockNotices)) {
                        checkedNoticeEntries = SerializationUtils.fromJsonString(lockNotices, Set.class);
                        if (checkedNoticeEntries.contains(entryRowEntity.getLong("id"))) {
                            voucherEditView.showErrorNotification(ResManager.loadKDString("该分录的通知单已被对方组织生成凭证，不能删除。", "VoucherEditNoticeUtils_2", "fi-gl-formplugin", new Object[0]));
                            e.setCancel(true);
                            return false;
                        }
                    }

                    return true;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Disables the account, amount, currency, quantity, price, local debit/credit and assist group
     * fields on one row only.
     */
    private static void lockEntry(int row, IFormView voucherEditView) {
        voucherEditView.setEnable(false, row, new String[]{"account", "oriamount", "assgrp", "currency", "price", "quantity", "creditlocal", "debitlocal"});
    }

    /**
     * A count of 0 hides the panel, and any positive count shows it.
     */
    private static void setNoticePanelVisiable(int noticeCounts, String acp, IFormView voucherEditView) {
        voucherEditView.setVisible(noticeCounts > 0, new String[]{acp});
    }

    private static int showCFNoticeOnVoucherEdit(IFormView voucherEditView, Long orgId, Long voucherEntryId) {
        return showNoticeOnVoucherEdit(voucherEditView, orgId, voucherEntryId, CFPANEL, "gl_cfnotice", "gl_cfnotice_relation");
    }

    private static int showACNoticeOnVoucherEdit(IFormView voucherEditView, Long orgId, Long voucherEntryId) {
        return showNoticeOnVoucherEdit(voucherEditView, orgId, voucherEntryId, ACPANEL, "gl_acnotice", "gl_acnotice_relation");
    }

    /**
     * Returns the number of notices shown, which the caller uses for panel visibility. It returns
     * 0 for a null view, a missing container, a null or non-positive org or entry id, or no notice
     * matching this org and entry.
     */
    private static int showNoticeOnVoucherEdit(IFormView voucherEditView, Long orgId, Long voucherEntryId, String flexKey, String noticeEntity, String noticeCheckLogEntity) {
        if (null == voucherEditView) {
            return 0;
        } else if (null == voucherEditView.getControl(flexKey)) {
            return 0;
        } else if (null != orgId && orgId > 0L) {
            if (null != voucherEntryId && voucherEntryId > 0L) {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("voucherentry", "=", voucherEntryId);
                DynamicObject ownNotice = QueryServiceHelper.queryOne(noticeEntity, String.join(",", "id", "checkstatus"), qfBuilder.toArray());
                if (null == ownNotice) {
                    return 0;
                } else {
                    List<Object> noticeIds = Collections.singletonList(ownNotice.get("id"));
                    // For a checked notice, the first relation record naming this entry on either
                    // side supplies both entry ids. The list then shows every notice of the org on
                    // those entries. For example, entry 100 related to entry 200 shows notices on
                    // both 100 and 200. Otherwise only the entry's own notice is shown.
                    if ("1".equals(ownNotice.getString("checkstatus"))) {
                        qfBuilder.clear();
                        qfBuilder.add(NoticeData.ENTRY_ID_FIELD, "=", voucherEntryId);
                        // Only the first relation record is used, since the limit is 1.
                        List<Object> checkLogPkValues = QueryServiceHelper.queryPrimaryKeys(noticeCheckLogEntity, qfBuilder.toArray(), (String)null, 1);
                        if (checkLogPkValues.isEmpty()) {
                            qfBuilder.clear();
                            qfBuilder.add(NoticeData.OP_ENTRY_ID_FIELD, "=", voucherEntryId);
                            checkLogPkValues = QueryServiceHelper.queryPrimaryKeys(noticeCheckLogEntity, qfBuilder.toArray(), (String)null, 1);
                        }

                        if (!checkLogPkValues.isEmpty()) {
                            qfBuilder.clear();
                            qfBuilder.add("id", "=", checkLogPkValues.get(0));
                            Set<Long> checkedEntryIds = new HashSet(10);
                            DataSet checkLogSet = QueryServiceHelper.queryDataSet(VoucherEditNoticeUtils.class.getName(), noticeCheckLogEntity, String.join(",", NoticeData.ENTRY_ID_FIELD, NoticeData.OP_ENTRY_ID_FIELD), qfBuilder.toArray(), (String)null);
                            Throwable checkLogFailure =null;
                            try{

                                for(Row row : checkLogSet) {
                                    checkedEntryIds.add(row.getLong(NoticeData.ENTRY_ID_FIELD));
                                    checkedEntryIds.add(row.getLong(NoticeData.OP_ENTRY_ID_FIELD));
                                }
                            } catch (Throwable error) {
                                checkLogFailure = error;
                                throw error;
                            }finally {
                                if (checkLogSet != null)
                                {
                                    if (checkLogFailure != null) {
                                        try {
                                            checkLogSet.close();
                                        } catch (Throwable closeError) {
                                            checkLogFailure.addSuppressed(closeError);
                                        }
                                    }
                                    else {
                                        checkLogSet.close();
                                    }
                                }

                            }

                            qfBuilder.clear();
                            qfBuilder.add("org", "=", orgId);
                            qfBuilder.add("voucherentry", "in", checkedEntryIds);
                            // Replaces the single own-notice id with all matching notice ids; a
                            // limit of -1 returns every match.
                            noticeIds = QueryServiceHelper.queryPrimaryKeys(noticeEntity, qfBuilder.toArray(), (String)null, -1);
                        }
                    }

                    // Embeds the "gl_voucher_notice" form inside the container and passes the
                    // notice ids and the entity name as custom parameters.
                    if (noticeIds.size() > 0) {
                        voucherEditView.setVisible(Boolean.TRUE, new String[]{flexKey});
                        FormShowParameter form = new FormShowParameter();
                        form.setFormId("gl_voucher_notice");
                        form.getOpenStyle().setShowType(ShowType.InContainer);
                        form.getOpenStyle().setTargetKey(flexKey);
                        form.setCustomParam("noticeids", noticeIds);
                        form.setCustomParam("notice_entity", noticeEntity);
                        voucherEditView.showForm(form);
                    }

                    return noticeIds.size();
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
