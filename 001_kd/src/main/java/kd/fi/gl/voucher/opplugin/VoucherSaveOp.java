/*
 * Save operation plugin for vouchers. Before the transaction, it checks the batch size and fixes
 * which fields are loaded. It then adds six validators, one of which locks vouchers and is closed
 * when the operation returns. In the transaction, it clears the approver fields and checks the
 * bill status, refreshes redundant entry data and resets error marks. At transaction end, it sends
 * each voucher either to cash-flow presetting or to the temporary cash-flow store, in chunks of
 * 1000, and writes change logs before and after. The idAndNo map is handed to
 * VoucherSaveValidator. On return, its ids that did not save have their bill numbers written back
 * and recycled.
 */
package kd.fi.gl.voucher.opplugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;
import kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator;
import kd.fi.bd.service.voucher.TempVoucherCFService;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.CashflowStatus;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.voucher.VoucherEntryRedundantService;
import kd.fi.gl.voucher.count.VoucherCountHelper;
import kd.fi.gl.voucher.dtxservice.VoucherPresetParm;
import kd.fi.gl.voucher.preset.CashFlowPresetService;
import kd.fi.gl.voucher.util.VoucherFieldKeyListProxy;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.DapReverseVoucherValidator;
import kd.fi.gl.voucher.validate.MechanismVFieldControlValidator;
import kd.fi.gl.voucher.validate.VoucherBizDateInitializer;
import kd.fi.gl.voucher.validate.VoucherLockValidator;
import kd.fi.gl.voucher.validate.VoucherSaveNumberValidator;
import kd.fi.gl.voucher.validate.VoucherSaveValidator;

public class VoucherSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(VoucherSaveOp.class);
    private static final String CLOUD_ID = "fi";
    private static final String APP_ID = "gl";
    /**
     * Added to the requested field keys on every save, so these header fields are loaded even when
     * the caller asks for fewer.
     */
    private static final List<String> ALL_PREPARE_PROPERTYS = ImmutableList.of(
            "createtime", "bizdate",
            "sourcetype", "bookeddate",
            "period", "creator",
            "submitter", "auditor", "cashier",
            "poster", "book", "booktype",
            "localcur", "creditlocamount", "debitlocamount",
            "errorstatus", "errormsg", "isreverse",
            "ischeck", "mainstatus", "suppstatus",
            "vdescription", "againsttype"
    );
    private VoucherLockValidator lockValidator;
    /**
     * Shared with VoucherSaveValidator, which receives the same instance. It holds the voucher id
     * and bill number pairs whose numbers are recycled if the save fails.
     */
    private Map<Long, String> idAndNo = new HashMap<>(100);

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        try {
            super.onReturnOperation(e);
            List<Object> successIds = e.getOperationResult().getSuccessPkIds();
            // Failed ids are the idAndNo keys that are not success ids. For example, keys {1,2,3}
            // with successes [1,3] leave {2}, and only that voucher's number is recycled.
            Set<Object> failedVids = new HashSet<>(idAndNo.keySet());
            failedVids.removeAll(successIds);
            if (!failedVids.isEmpty()) {
                reyVoucherBillNo(failedVids, idAndNo);
            }
        } finally {
            // This sits in finally, so the lock validator is closed even when the recycling or the
            // super call throws. It is null only if onAddValidators never ran.
            if (lockValidator != null) {
                lockValidator.close();
            }
        }

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The operation is rejected early when the number of ids passes the configured limit for
        // gl_voucher, before any data is loaded.
        BusinessLimitService.checkOpBatchSizeLimit("gl_voucher", e.getIds().length);
        e.getFieldKeys().addAll(ALL_PREPARE_PROPERTYS);
        // The keys are added to the original list first, and then the list is replaced by a proxy
        // built from it and the bill entity type.
        e.setFieldKeys(VoucherFieldKeyListProxy.getProxyInstance(e.getFieldKeys(), this.billEntityType));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String voucherStatus = VoucherStatusConvertConfig.getStatus("save");
        boolean checkStatus = StringUtils.isNotBlank(voucherStatus);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject voucherDynObj : dataEntities) {
            // Auditor, poster and cashier are cleared on every save before fillUser runs, so a
            // saved voucher never keeps these values.
            voucherDynObj.set("auditor", null);
            voucherDynObj.set("poster", null);
            voucherDynObj.set("cashier", null);
            VoucherUtils.fillUser(voucherDynObj, this.operateOption);
            // The check runs only when a target status is configured for "save". A single voucher
            // with a different billstatus throws and aborts the whole batch.
            if (checkStatus && !voucherStatus.equals(voucherDynObj.getString("billstatus"))) {
                throw new KDBizException(ResManager.loadKDString("单据状态转换失败，请联系系统管理员查看。", "VoucherSaveOp_0", "fi-gl-opplugin", new Object[0]));
            }
        }

        VoucherEntryRedundantService.updateVoucherRedundantInfoOnDynamicObj(dataEntities);
        // The "before" change log (true) is skipped when the option holds isFirstOperation. The
        // "after" log (false) at the end of the transaction is always written.
        if (!this.getOption().containsVariable("isFirstOperation")) {
            VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", true);
        }
        //删除原有错误
        for(DynamicObject vchDyn : dataEntities) {
            // The reset happens inside the transaction after the redundant update, so every
            // voucher that saves starts with errorstatus "0" and no message.
            VoucherMarkErrorUtil.removeError(vchDyn);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Registers the vouchers as New changes here. The matching event is raised in
        // afterExecuteOperationTransaction, once the transaction has ended.
        CDCServiceGLIntegrator.register(CDCRecOperationTypeEnum.New, dataEntities);

        // 保存后更新暂存凭证索引
        AbstractVoucherServicePlugIn.updateTempVoucherIndex(dataEntities);

        // These partly loaded vouchers with a changed period get their entry period data
        // reinitialized. Their ids are also passed to getPresetParam, which loads their cash-flow
        // items through getNewCfIds instead of reading entries in memory.
        Set<DynamicObject> partlyLoadVouchers = VoucherEntryRedundantService.filterPartlyLoadVouchers(Arrays.asList(e.getDataEntities()));
        List<DynamicObject> partLoadAndPeriodVouchers = partlyLoadVouchers.stream().filter(VoucherEntryRedundantService.isChangedPeriod).collect(Collectors.toList());
        if (!partLoadAndPeriodVouchers.isEmpty()) {
            LOG.info("voucher_partly_load_with_period_change id: {}, reinit entry period field.", partLoadAndPeriodVouchers.stream().map(x -> x.getLong("id")).collect(Collectors.toList()));
            VoucherEntryRedundantService.checkAndUpdateVoucherRedundantInfo(partLoadAndPeriodVouchers.toArray(new DynamicObject[0]));
        }

        ImrVoucherUtil.insertIsomerismRelation(this.getOption(), e.getDataEntities());

        // 现金流量：可指定现金流量、非本地设置且期间允许指定的凭证走预设，其余凭证更新临时现金流量；来源类型为1的凭证跳过
        List<DynamicObject> presetList = new ArrayList<>(dataEntities.length);
        List<DynamicObject> otherList = new ArrayList<>(dataEntities.length);
        for (DynamicObject v : e.getDataEntities()) {
            // Vouchers with sourcetype "1" are left out of both lists, so neither path updates
            // their cash flow.
            if ("1".equals(v.getString("sourcetype"))) {
                continue;
            }
            String mainstatus = v.getString("mainstatus");
            String suppstatus = v.getString("suppstatus");
            // A voucher goes to otherList if any one condition holds: neither status allows
            // specifying cash flow, a local-set thread runs for its org and booked date, or its
            // period is not permitted against the book's cash-flow start period.
            if ((!CashflowStatus.isCashFlowSpecifiable(mainstatus)
                    && !CashflowStatus.isCashFlowSpecifiable(suppstatus))
                    || CashflowLocalSetUtil.isLocalSetThread(v.getLong("org_id"), v.getDate("bookeddate"))
                    || !CashFlowItemHelper.permitDesignCashflowByPeriod(v.getDynamicObject("book").getLong(GLField.id_("cashinitperiod")), v.getLong(GLField.id_("period")))) {
                otherList.add(v);
            } else {
                presetList.add(v);
            }
        }
        // 处理不满足预设条件的凭证
        Lists.partition(otherList, 1000).forEach(vouchers -> {
            VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
            TempVoucherCFService.updateOrInsert(vpucherPresetParam.getVoucherIds(), vpucherPresetParam.getvId2orgId(), vpucherPresetParam.getVoucher2Cashflow());
        });
        // 处理满足预设条件的凭证
        if (CollectionUtils.isNotEmpty(presetList)) {
            Lists.partition(presetList, 1000).forEach(vouchers -> {
                VoucherPresetParm vpucherPresetParam = getPresetParam(vouchers, partLoadAndPeriodVouchers);
                if (DebugTrace.enable()) {
                    LOG.info("begin to execute DtxVoucherSavePresetService on {}", vpucherPresetParam);
                }
                CashFlowPresetService.batchPreset(vpucherPresetParam);
            });
        }
        // Written after both cash-flow paths, so it follows the preset and temporary-store updates
        // within the same transaction end.
        VoucherCountHelper.createChangeLog(e.getDataEntities(), "save", false);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VoucherSaveNumberValidator());
        e.addValidator(new VoucherSaveValidator(idAndNo));
        e.addValidator(new MechanismVFieldControlValidator());
        e.addValidator(new VoucherBizDateInitializer());
        e.addValidator(new DapReverseVoucherValidator());
        e.addValidator(lockValidator = new VoucherLockValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        CDCServiceGLIntegrator.raiseEvent(CDCRecOperationTypeEnum.New, e.getDataEntities());
    }

    /**
     * Builds one batch parameter from three parts: all voucher ids, each voucher's org id, and
     * each voucher's set of non-zero main and supplementary cash-flow item ids.
     */
    private VoucherPresetParm getPresetParam(List<DynamicObject> entities, List<DynamicObject> partLoadAndPeriodVouchers) {
        Set<Long> voucherIds = new HashSet<>(entities.size());
        Map<Long, Long> vId2orgId = new HashMap<>(8);
        Map<Long, Set<Long>> voucher2Cashflow = new HashMap<>(entities.size());
        // Holds the ids whose cash-flow items are loaded through getNewCfIds instead of being read
        // from the entries in memory.
        Set<Long> partLoadVoucherIds = partLoadAndPeriodVouchers.stream().map(x->x.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject vchDyn : entities) {
            long vid = vchDyn.getLong("id");
            voucherIds.add(vid);
            vId2orgId.put(vid, vchDyn.getLong("org.id"));
            if (partLoadVoucherIds.contains(vid)) {
                continue;
            }
            Set<Long> newCfIds = null;
            // Without an "entries" property, the voucher's id is added to the lookup set. Its
            // value stays null until the putAll below.
            if (vchDyn.containsProperty("entries")) {
                newCfIds = new HashSet<>(16);
                for (DynamicObject entry : vchDyn.getDynamicObjectCollection("entries")) {
                    // An id of 0 means the entry has no item, so it is skipped. For example, main
                    // 0 and supp 55 add only 55.
                    long maincf = entry.getLong("maincfitem_id"), suppcf = entry.getLong("suppcfitem_id");
                    if (maincf != 0) {
                        newCfIds.add(maincf);
                    }
                    if (suppcf != 0) {
                        newCfIds.add(suppcf);
                    }
                }
            } else {
                partLoadVoucherIds.add(vchDyn.getLong("id"));
            }
            voucher2Cashflow.put(vid, newCfIds);
        }
        // The looked-up sets are merged last, so for any id the returned map contains, they
        // replace the null placeholders.
        if (!partLoadVoucherIds.isEmpty()) {
            voucher2Cashflow.putAll(AbstractVoucherServicePlugIn.getNewCfIds(partLoadVoucherIds));
        }
        return new VoucherPresetParm(voucherIds, vId2orgId, voucher2Cashflow);
    }

    /**
     * Loads the failed vouchers with the fields the code rule needs. Each voucher's number from
     * idAndNo is written into billno before that number is handed back for recycling under the
     * voucher's org.
     */
    private void reyVoucherBillNo(Set<Object> failedVids, Map<Long, String> idAndNo) {
        String selectField = "id,bizdate,bookeddate,billno,org,period,sourcetype,vouchertype,billstatus,sourcebill";
        DynamicObject[] dyns = BusinessDataServiceHelper.load("gl_voucher", selectField,
                new QFilter("id", "in", failedVids).toArray());
        for (DynamicObject dyn : dyns) {
            String billNo = idAndNo.get(dyn.getLong("id"));
            dyn.set("billno", billNo);
            CodeRuleServiceHelper.recycleNumber("gl_voucher", dyn, dyn.getString("org_id"), billNo);
        }
    }
}
