/*
 * Runs when general-ledger vouchers are deleted: it adds the delete validators, sends reversal
 * vouchers to their own service, and after the delete transaction clears everything tied to the
 * removed vouchers. endOperationTransaction drives the cleanup in a fixed order and dispatches on
 * each voucher's source type. Amortisation and generated vouchers go through dealVoucherRelation,
 * which rolls back amortisation schemes via rewriteDelRelation and rewriteAmort. DAP vouchers go
 * through dealDap and removeDap. Index, notice, filing, sync and number records are cleared in the
 * same pass, and the DAP write-back either runs directly or is registered into a distributed
 * session, depending on the TCC switch and the isTcc option.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.ai.DapValidator;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.ext.fi.ai.v2.fah.service.DapDelUpdDataService;
import kd.bos.ext.fi.ai.v2.fah.service.impl.DapDelUpdDataServiceImpl;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.TccUtil;
import kd.fi.gl.voucher.IVoucherService;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.dtxservice.VoucherIdsParam;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VoucherDeleteValidator;

/**
 * description: 删除凭证
 */
public class VoucherDeleteOp extends AbstractVoucherServicePlugIn {

    private final static Log logger = LogFactory.getLog(VoucherDeleteOp.class);

    /**
     * Bill statuses whose vouchers still have temp-voucher and cash-flow index rows; vouchers in D
     * also get their numbers recycled.
     */
    private static final String STATUS_A = "A", STATUS_D = "D";

    private static IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    /**
     * These fields are loaded because the cleanup reads them from the data entities: sourcetype
     * drives the batch splits, and sourcebilltype tells which vouchers are sync copies.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("sourcebilltype");
        keys.add("vdescription");
        keys.add("ischeck");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    /**
     * VoucherDeleteValidator is added on every call. The option test checks only that the variable
     * is present, not what value it holds.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VoucherDeleteValidator());
        // 除非选项要求忽略，否则控制不允许删除DAP维护的凭证
		if (!getOption().containsVariable("ignoreDapValidator")) {
			e.getValidators().add(new DapValidator());
		}
    }

    /**
     * Vouchers flagged isreverse are handled by the deleteReverse service implementation; all
     * others get the parent's choice.
     */
    @Override
    public IVoucherService getService(DynamicObject o) {
        IVoucherService i;
        if (o.getBoolean("isreverse")) {
            i = getServiceImpl("deleteReverse");
        } else {
            i = super.getService(o);
        }
        return i;
    }

    /**
     * 删除凭证同时，需要删除当前凭证与其他凭证的关系表数据
     * 例如：摊销凭证，删除，可能有多个凭证，需要将其相关凭证对应的摊销单数据进行回写
     */
    public void deleteVoucherRelation(List<DynamicObject> voucheraDynList) {
        // Public entry point that dealVoucherRelation calls once per flushed batch of amortisation
        // or generated vouchers.
        rewriteDelRelation(voucheraDynList);
    }

    /**
     * The amortisation handling follows the source type of the first voucher, so callers
     * must pass batches of a single kind. An empty list throws on get(0).
     */
    private void rewriteDelRelation(List<DynamicObject> voucheraDynList) {
        // 按期间归集的凭证id
        Map<Long, List<Long>> pvMap = new HashMap<>(16);

        // 要删除凭证的map对应
        String sourceType = voucheraDynList.get(0).get("sourcetype").toString();
        // Source type 5 marks amortisation vouchers and 2 marks adjustment vouchers. The type of
        // the first voucher decides the amortisation branch; the adjustment branch runs if any
        // voucher in the batch is an adjustment voucher.
        boolean isAmort = "5".equals(sourceType);
        boolean isAdjust = voucheraDynList.stream().anyMatch(vch -> "2".equals(vch.get("sourcetype").toString()));
        // If a voucher id appears twice in the batch, toMap throws IllegalStateException.
        Map<Long, DynamicObject> voucherDynMap = voucheraDynList.stream()
                .collect(Collectors.toMap(vch -> vch.getLong("id"), vch -> vch));

        // Relation rows are found by target voucher id; each row contributes its period so the
        // vouchers can be regrouped per period below.
        DataSet relation = QueryServiceHelper.queryDataSet(
                "kd.fi.gl.voucher.opplugin.VoucherDeleteOp.rewriteDelRelation", "gl_voucherrelation", "id, period, targentity",
                new QFilter("targentity", "in", voucherDynMap.keySet()).toArray(), null);

        // A voucher with several relation rows in one period is listed once per row.
        while (relation.hasNext()) {
            Row row = relation.next();
            long periodId = row.getLong("period");
            long voucherId = row.getLong("targentity");
            if (pvMap.get(periodId) == null) {
                List<Long> list = new ArrayList<>();
                list.add(voucherId);
                pvMap.put(periodId, list);
            } else {
                pvMap.get(periodId).add(voucherId);
            }
        }

        // 用于集中更新
        Map<Long, DynamicObject> id2amort = new HashMap<>();

        // Each period is handled separately because rewriteAmort removes only the policy rows of
        // the period it is given.
        for (Map.Entry<Long, List<Long>> pvEntry : pvMap.entrySet()) {
            List<Long> voucherIds = pvEntry.getValue();
            long periodId = pvEntry.getKey();

            QFilter f1 = new QFilter("targentity", "in", voucherIds);
            QFilter f2 = new QFilter("period", "=", periodId);

            // 摊销的凭证处理
            if (isAmort) {
                // id2amort is shared across the period loop, so a scheme touched in several
                // periods keeps all its edits and is saved once.
                rewriteAmort(new QFilter[]{f1, f2}, voucherDynMap, periodId, id2amort);
            }

            // 默认的删除
            DeleteServiceHelper.delete("gl_voucherrelation", f1.toArray());

            // Adjustment rate logs are deleted by voucher id for the whole period group, which
            // includes any non-adjustment vouchers grouped with them.
            if (isAdjust) {
                DeleteServiceHelper.delete("gl_adjustratelog", new QFilter[]{new QFilter("voucherid", "in", voucherIds)});
            }
        }

        // 保存摊销单据
        if (isAmort) {
            // Saved only after every period has been applied.
            SaveServiceHelper.save(id2amort.values().toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除摊销生成的凭证，需回写摊销单
     */
    private void rewriteAmort(QFilter[] filters, Map<Long, DynamicObject> voucherDynMap, long periodId, Map<Long, DynamicObject> id2amort) {

        // Metadata used to load complete amortisation schemes, including their policies entries.
        MainEntityType amortEntityType = EntityMetadataCache.getDataEntityType("gl_voucheramortacheme");

        // Relation rows are narrowed by the caller's voucher and period filters; srcentity holds
        // the scheme id.
        DataSet relationSet = QueryServiceHelper.queryDataSet("writeBackVoucherAmort", "gl_voucherrelation", "targentity,srcentity", filters,
                null);

        Map<Long, Long> amortVoucherIdMap = new HashMap<>();
        Set<Long> amortIdList = new HashSet<>();
        for (Row rowRelation : relationSet) {
            long voucherId = rowRelation.getLong("targentity");
            long amortId = rowRelation.getLong("srcentity");
            // If one scheme links to several of these vouchers, only the last voucher read is kept
            // for it.
            amortVoucherIdMap.put(amortId, voucherId);
            amortIdList.add(amortId);
        }

        // Schemes are reloaded for every period. The getOrDefault swap below replaces a reloaded
        // copy with the instance already edited for an earlier period; without it, the single save
        // would write a stale copy and lose those edits.
        DynamicObject[] amortDynList = BusinessDataServiceHelper.load(amortIdList.toArray(new Long[]{}), amortEntityType);

        // 将已经更新过的数据，进行替换
        List<DynamicObject> amortDynListReplaced =
                Arrays.stream(amortDynList).map(dynamicObject -> id2amort.getOrDefault((Long) dynamicObject.getPkValue(), dynamicObject)).collect(Collectors.toList());

        for (DynamicObject amortDyn : amortDynListReplaced) {
            long amortId = amortDyn.getLong("id");
            // A missing mapping gives 0, which matches no voucher and lands in the skip branch
            // below.
            long voucherId = amortVoucherIdMap.get(amortId) == null ? 0 : amortVoucherIdMap.get(amortId);
            // 关系 对应的 生成凭证数据
            DynamicObject voucherDyn = voucherDynMap.get(voucherId);
            // A skipped scheme gets no change for this period.
            if (voucherDyn == null) {
                logger.info("凭证摊销:" + amortDyn.getString("name")
                        + "在关系表中找不到对应的凭证信息");
                continue;
            }

            // 已摊销金额
            BigDecimal voucherAmortAmount = amortDyn.getBigDecimal("amortamount");

            // 已摊销期间
            DynamicObjectCollection coll = amortDyn.getDynamicObjectCollection("policies");
            // Stays one period when no policy row matches this period.
            BigDecimal curAmortPeriod = BigDecimal.ONE;
            // The loop stops at the first row for this period, removing it and subtracting its
            // amount; the index advances only when nothing is removed.
            for (int i = 0; i < coll.size(); ) {
                DynamicObject rowAmort = coll.get(i);
                long rowPeriodId = rowAmort.getLong("period_id");
                if (periodId == rowPeriodId) {
                    // 移除期间对应的摊销分录
                    coll.remove(i);
                    BigDecimal amortAmountVal = rowAmort.getBigDecimal("amount");
                    voucherAmortAmount = voucherAmortAmount.subtract(amortAmountVal);
                    curAmortPeriod = rowAmort.getBigDecimal("curamortperiod");
                    break;
                } else {
                    i++;
                }
            }
            // A stored period count of zero is also treated as one, so the counters below still
            // move by one.
            curAmortPeriod = curAmortPeriod.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : curAmortPeriod;

            // 更新已经摊销的金额
            amortDyn.set("amortamount", voucherAmortAmount);
            // 若当前摊销单据不是作废状态，需要更新摊销单据状态
            if (!amortDyn.getString("status").equals("4")) {
                // Status becomes 1 when nothing remains amortised, 3 when the amortised sum equals
                // totalamount, and 2 for anything in between.
                if (BigDecimal.ZERO.compareTo(voucherAmortAmount) == 0) {
                    amortDyn.set("status", "1");
                } else if (voucherAmortAmount.compareTo(amortDyn.getBigDecimal("totalamount")) == 0) {
                    amortDyn.set("status", "3");
                } else {
                    amortDyn.set("status", "2");
                }
            }
            // 更新摊销期间
            amortDyn.set("planperiod", amortDyn.getBigDecimal("planperiod").add(curAmortPeriod));
            // Plan and amortised period counts move in opposite directions by the same step, so
            // their sum is unchanged.
            amortDyn.set("amortperiod", amortDyn.getBigDecimal("amortperiod").subtract(curAmortPeriod));
            // 若摊销方式为平均摊销，回写平均摊销金额
            int localScale = amortDyn.getDynamicObject("currency").getInt(CurrencyConstant.Entity_AMT_Scale.getKey());
            // Example: totalamount 1200, amortamount 300, a removed policy amount of 100 with
            // curamortperiod 1, and planperiod 9. The result is amortamount 200, status 2,
            // planperiod 10, amortperiod down by 1, and periodamortamount (1200 − 200) / 10 = 100
            // at the currency's amount scale, rounded HALF_UP. A zero planperiod skips the
            // division.
            if (AmortStyle.AVERAGE.getValue().equals(amortDyn.get("amortstyle")) && amortDyn.getBigDecimal("planperiod").signum() != 0) {
                amortDyn.set("periodamortamount",
                        amortDyn.getBigDecimal("totalamount").subtract(amortDyn.getBigDecimal("amortamount")).divide(amortDyn.getBigDecimal("planperiod"),
                                localScale, RoundingMode.HALF_UP));
            }
            // For the date style, the per-period amount is recomputed only once the scheme is back
            // to status 1. Null totals or amounts count as zero, and a non-positive plan period
            // puts the whole total into one period.
            if (AmortStyle.DATE.getValue().equals(amortDyn.get("amortstyle")) && "1".equals(amortDyn.get("status"))) {
                BigDecimal total = amortDyn.getBigDecimal("totalAmount");
                total = total != null ? total : BigDecimal.ZERO;
                BigDecimal amortAmountVal = amortDyn.getBigDecimal("amortamount");
                amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                BigDecimal periodCount = amortDyn.getBigDecimal("planPeriod");
                if (periodCount.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal periodAmount = total.subtract(amortAmountVal).divide(periodCount, localScale, RoundingMode.HALF_UP);
                    amortDyn.set("periodAmortAmount", periodAmount);
                } else {
                    amortDyn.set("periodAmortAmount", total);
                }
            }

            // Recorded here so rewriteDelRelation can save it in its single save.
            id2amort.put((Long) amortDyn.getPkValue(), amortDyn);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 删除红冲记录
        List<DynamicObject> reverseVouchers = Arrays.stream(e.getDataEntities()).filter(x -> x.getBoolean("isreverse")).collect(Collectors.toList());
        // The write-off cleanup receives only the vouchers flagged isreverse.
        WriteOffService.delete(reverseVouchers);
        // 删除凭证，同时更新 来源单据 摊销毁单据的金额 和 状态
        dealVoucherRelation(e);
        // 删除凭证索引
        deleteTempVoucherIndex(e.getDataEntities());
        // 删除现金流量凭证索引
        deleteTempVoucherCFIndex(e.getDataEntities());
        // 更新审核记录
        VoucherUtils.updateVerifyLog(e.getDataEntities());
        // 删除同步关系
        deleteVoucherSynRelation(e);
        // 删除备案关系
        deleteVoucherFilingRelation(e.getDataEntities());
        // 回收凭证号
        recycleNumber(e);
        CDCServiceGLIntegrator.register(CDCRecOperationTypeEnum.Delete, dataEntities);

        // 参数未打开或者在tcc全局事务中
        if (!TccUtil.isDtxEnable() || getOption().containsVariable("isTcc")) {
            // When distributed transactions are off, or the operation already runs inside a TCC
            // transaction (isTcc option), DAP and heterogeneous-relation cleanup run directly and
            // no global session is opened.
            dealDap(e);
            deleteIsomerismRelation(e);
            return;
        }
        logger.info("begin delete_voucher ");
        String message = this.getOperationResult().getMessage();

        try {
            // The global session on the ai route is opened before dealDap because removeDap, under
            // the same switch conditions checked above, registers DtxVoucherDeleteService into it.
            ECGlobalSession.begin("delete_voucher", DBRoute.of("ai"), true);
        } catch (Exception bde) {
            // 嵌套的分布式事务忽略，其余异常抛出
            if (!(bde instanceof BeginDtxException)
                    || !DtxErrorCodeConstants.NEST_DTX_ERROR.getErrorCode().equals(((BeginDtxException) bde).getErrorCode().getCode())) {
                // Reached for every other begin failure; rethrowing stops the operation before
                // dealDap and deleteIsomerismRelation run.
                logger.error("VoucherDeleteOp--BeginDtxException",bde);
                throw bde;
            }
        }

        // Reached after a successful begin or after the tolerated nested-session error.
        dealDap(e);
        deleteIsomerismRelation(e);
    }

    /**
     * Collects heterogeneous vouchers (source type 8) into batches of 1000 for ImrVoucherUtil,
     * then sends the remainder; for example, 2500 such vouchers give calls of 1000, 1000 and 500.
     */
    private void deleteIsomerismRelation(EndOperationTransactionArgs e) {
        Set<Long> voucherIds = new HashSet<>(1000 );
        int i = 0;
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            // 异构凭证
            if ("8".equals(sourceType)) {
                voucherIds.add(o.getLong("id"));
                i++;
                // 每1000条处理一次
                if (i % 1000 == 0) {
                    ImrVoucherUtil.deleteIsomerismRelation(voucherIds);
                    voucherIds.clear();
                }
            }
        }
        if (!voucherIds.isEmpty()) {
            ImrVoucherUtil.deleteIsomerismRelation(voucherIds);
        }
    }

    /**
     * Runs after the transaction: carry-over logs for the deleted vouchers are removed and the
     * Delete change event is raised, matching the Delete registration made in
     * endOperationTransaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        BalanceCarryOverUtils.removeLog(e.getDataEntities());

        CDCServiceGLIntegrator.raiseEvent(CDCRecOperationTypeEnum.Delete, e.getDataEntities());
    }

    /**
     *  回收凭证号
     */
    private void recycleNumber(EndOperationTransactionArgs e) {

        // Only vouchers in status D have their bill number handed back to the code rule, under the
        // voucher's org. The in-memory status is set to B before the call.
        for (DynamicObject vch : e.getDataEntities()) {
            if (STATUS_D.equals(vch.getString("billstatus"))) {
                vch.set("billstatus", "B");
                CodeRuleServiceHelper.recycleNumber("gl_voucher", vch, vch.getString("org_id"), vch.getString("billno"));
            }
        }

    }

    /**
     * 删除同步凭证关系
     *
     * @param e 事件入参
     */
    private void deleteVoucherSynRelation(EndOperationTransactionArgs e) {
        // Removes gl_voucher_relation rows whose destvoucherid is any deleted voucher, whatever
        // its source bill type; an empty batch makes no delete call.
        List<Long> list = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject vch : e.getDataEntities()) {
            list.add(vch.getLong("id"));
        }
        if (list.isEmpty())
            return;
        QFilter fentryId = new QFilter("destvoucherid", "in", list);
        DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{fentryId});
    }

    /**
     * 删除凭证与备案数据的关联关系
     *
     * @param entities 凭证数据
     */
    private void deleteVoucherFilingRelation(DynamicObject[] entities) {
        if (!ArrayUtils.isNotEmpty(entities))
            return;
        // 读取到当前删除的凭证
        List<Long> voucherIds = Arrays.stream(entities).map(x -> x.getLong("id")).collect(Collectors.toList());
        // 根据凭证id反查备案数据
        DynamicObject[] filingRecords = BusinessDataServiceHelper.load("gl_filingdata",
                "voucherid,sendvoucherid,filingstatus,filingperson,filingdate",
                new QFilter("voucherid", "in", voucherIds).toArray());

        if (ArrayUtils.isNotEmpty(filingRecords)) {
            // 存在备案关联数据需要重置
            for (DynamicObject filingRecord : filingRecords) {
                // Each record is detached from its voucher and sending voucher, its filer and date
                // are cleared, and its filing status is set to 2; all records are then written
                // back in one update call.
                filingRecord.set("voucherid", 0L);
                filingRecord.set("sendvoucherid", 0L);
                filingRecord.set("filingstatus", "2");
                filingRecord.set("filingperson", 0L);
                filingRecord.set("filingdate", null);
                logger.info(String.format("clear_voucher_filing relation on id: %s success", filingRecord.get("id")));
            }
            // 更新备案数据
            SaveServiceHelper.update(filingRecords);
        }
    }

    /**
     * Action key handed to the parent plug-in for this operation.
     */
    @Override
    protected String getVoucherAction() {
        return "delete";
    }

    /**
     * Groups DAP vouchers (source type 4) by org id, then by period id, mapping each voucher id to
     * its bill number. The whole nested map goes to removeDap after every 100 such vouchers and
     * once more for the rest. One flush can span several orgs and periods, which removeDap then
     * walks one by one.
     */
    private void dealDap(EndOperationTransactionArgs e) {

		Map<Long, Map<Long, Map<Long, String>>> dapVchMap = new HashMap<>();

        int i = 0;
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            // dap凭证
            if ("4".equals(sourceType)) {
				Long orgid = o.getLong("org.id");
				Map<Long, Map<Long, String>> periodVch = dapVchMap.computeIfAbsent(orgid, k -> new HashMap<>());

				Long periodid = o.getLong("period.id");
				Map<Long, String> vchId2num = periodVch.computeIfAbsent(periodid, k -> new HashMap<>());
                vchId2num.put(o.getLong("id"), o.getString("billno"));

                i++;
				// 凭证 dap 控制，每100条处理一次
				if (i % 100 == 0) {
                    removeDap(dapVchMap);
                    dapVchMap.clear();
                }
            }
        }

        if (!dapVchMap.isEmpty()) {
            removeDap(dapVchMap);
        }
    }

    /**
     * Splits the batch into amortisation vouchers (source type 5) and generated vouchers (types 6,
     * 1, 2, e), so each list reaches deleteVoucherRelation holding one kind, as rewriteDelRelation
     * requires. The counter i is shared: when the combined count hits a multiple of 100, only the
     * list that just received a voucher is flushed. For example, 99 amortisation vouchers followed
     * by one generated voucher flush a one-voucher list at 100.
     */
    private void dealVoucherRelation(EndOperationTransactionArgs e) {
        List<DynamicObject> amortVoucherDynList = new ArrayList<>();
        List<DynamicObject> autoVoucherDynList = new ArrayList<>();

        int i = 0;
        // 全部凭证id
        Set<Long> ids = new HashSet<>(e.getDataEntities().length);
        Set<Long> synVchIds = new HashSet<>(16);// 同步凭证ids
        for (DynamicObject o : e.getDataEntities()) {
            String sourceType = o.get("sourcetype").toString();
            // 摊销凭证
            if ("5".equals(sourceType)) {
                amortVoucherDynList.add(o);
                i++;
                // 凭证 摊销 控制
                if (i % 100 == 0) {
                    deleteVoucherRelation(amortVoucherDynList);
                    amortVoucherDynList.clear();
                }
            }
            // 生成/参考生成凭证
            if ("6".equals(sourceType) || "1".equals(sourceType) || "2".equals(sourceType) || "e".equals(sourceType)) {
                autoVoucherDynList.add(o);
                i++;
                // 凭证 生成 控制
                if (i % 100 == 0) {
                    deleteVoucherRelation(autoVoucherDynList);
                    autoVoucherDynList.clear();
                }
            }

            // 同步凭证关系数据需要删除
            if (o.getDynamicObject("sourcebilltype") != null
                    && "gl_voucher".equalsIgnoreCase(o.getDynamicObject("sourcebilltype").getString("id"))) {
                // A voucher whose source bill type id is gl_voucher, in any letter case, has its
                // relation rows removed below.
                synVchIds.add(o.getLong("id"));
            }

            // Every voucher id is kept, whatever its source type, for the notice cleanup.
            ids.add(o.getLong("id"));
        }

        if (!amortVoucherDynList.isEmpty()) {
            deleteVoucherRelation(amortVoucherDynList);
        }
        if (!autoVoucherDynList.isEmpty()) {
            deleteVoucherRelation(autoVoucherDynList);
        }

        if (!synVchIds.isEmpty()) {
            DeleteServiceHelper.delete("gl_voucher_relation", new QFilter[]{new QFilter("destvoucherid", "in", synVchIds)});
        }

        // 通知
        List<Long> voucherIds = new ArrayList<>(ids);
        // Notices in both gl_acnotice and gl_cfnotice are removed for every deleted voucher.
        NoticeUtils.deleteNoticeByVoucherIds("gl_acnotice", voucherIds);
        NoticeUtils.deleteNoticeByVoucherIds("gl_cfnotice", voucherIds);
    }

    /**
     * For each org and period group, the DAP write-back either goes through the distributed
     * session or runs at once, and then tracker and biz-voucher option data for those voucher ids
     * is deleted.
     */
    private void removeDap(Map<Long, Map<Long, Map<Long, String>>> dapVchMap) {
        String cloudId ="fi";
        String appId = "gl";
        for (Map.Entry<Long, Map<Long, Map<Long, String>>> meOrg : dapVchMap.entrySet()) {
            Long orgid = meOrg.getKey();
            Map<Long, Map<Long, String>> periodVchMap = meOrg.getValue();
            for (Map.Entry<Long, Map<Long, String>> mePe : periodVchMap.entrySet()) {
                Map<Long, String> vchID2BillNo = mePe.getValue();
                // Same switch as in endOperationTransaction: with distributed transactions on and
                // no isTcc option, the session begun there gets one DtxVoucherDeleteService
                // registration per bill type.
                if (TccUtil.isDtxEnable() && !getOption().containsVariable("isTcc")) {
                    logger.info("begin--DtxVoucherDeleteService---");
                    // Vouchers are regrouped by bill type; the business ids set on the session are
                    // the bill ids from every voucher map in that group.
                    Map<String, List<Map<Long, Voucher>>> map = DapVoucherUtil.getBilltypeAndVoucher(vchID2BillNo);
                    for (Map.Entry<String, List<Map<Long, Voucher>>> entry : map.entrySet()) {
                        List<Map<Long, Voucher>> voucherList = entry.getValue();
                        List<String> businessIds = new ArrayList<>();
                        for (Map<Long, Voucher> voucherMap : voucherList) {
                            for (Long billId : voucherMap.keySet()) {
                                businessIds.add(String.valueOf(billId));
                            }
                        }
                        ECGlobalSession.setBusinessType("dap_"+entry.getKey());
                        ECGlobalSession.setBusinessInfo(businessIds);
                        VoucherIdsParam voucherIdsParam = new VoucherIdsParam();
                        Map<String, List<Map<Long, Voucher>>> param = new HashMap<>();
                        param.put(entry.getKey(),voucherList);
                        voucherIdsParam.setBilltypeAndVoucher(param);
                        ECGlobalSession.register(cloudId, appId, "DtxVoucherDeleteService", voucherIdsParam);
                    }
                } else {
                    // Without the distributed path, the write-back runs synchronously with the
                    // Delete operation.
                    DapVoucherUtil.dapWriteBack(VoucherOperation.Delete, vchID2BillNo);
                }

				// Runs in both branches, once per org and period group.
				DapDelUpdDataService dapDelUpdDataService = new DapDelUpdDataServiceImpl();
				dapDelUpdDataService.deleteTrackerAndBizVchOption(orgid, vchID2BillNo.keySet(), this.getOption());
            }
        }
    }

    /**
     * 删除凭证索引
     *
     * @param entities 凭证
     */
    protected void deleteTempVoucherIndex(DynamicObject[] entities) {
        // Only vouchers in status A or D have temp-voucher index rows removed; nothing is called
        // if none qualify.
        if (!ArrayUtils.isNotEmpty(entities)) {
            return;
        }
        List<Long> tempStatusVouIds = Arrays.stream(entities).filter(x -> {
            String status = x.getString("billstatus");
            return STATUS_A.equals(status) || STATUS_D.equals(status);
        }).map(x -> x.getLong("id")).collect(Collectors.toList());
        if (tempStatusVouIds.isEmpty())
            return;
        TempVoucherService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
    }

    /**
     * 删除现金流量凭证索引
     *
     * @param entities 凭证
     */
    protected void deleteTempVoucherCFIndex(DynamicObject[] entities) {
        // Same status filter as the voucher index, applied to the cash-flow index.
        if (!ArrayUtils.isNotEmpty(entities)) {
            return;
        }
        List<Long> tempStatusVouIds = Arrays.stream(entities).filter(x -> {
            String status = x.getString("billstatus");
            return STATUS_A.equals(status) || STATUS_D.equals(status);
        }).map(x -> x.getLong("id")).collect(Collectors.toList());
        if (tempStatusVouIds.isEmpty())
            return;
        TempVoucherCFService.deleteByIds(tempStatusVouIds.toArray(new Long[tempStatusVouIds.size()]));
    }
}
