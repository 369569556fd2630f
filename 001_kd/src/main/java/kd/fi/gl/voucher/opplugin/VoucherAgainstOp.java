/*
 * Builds reversal vouchers for the source vouchers of a write-off operation and saves them in the
 * operation's transaction. onPreparePropertys loads the fields the copy needs, and onAddValidators
 * adds a validator for the write-off type. beginOperationTransaction reads two maps from
 * ThreadCache: current periods, and per-voucher row balances. For each source it calls
 * createVoucher, which copies the header, picks dates and period, and adds one entry per source
 * row that still has a balance. It then saves all reversals in one call, narrows the operation's
 * entities to the sources whose reversal saved, and records the reversal relations for the saved
 * vouchers.
 */
package kd.fi.gl.voucher.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffOptionService;
import kd.fi.gl.business.service.voucher.writeoff.WriteOffService;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.BookedDate;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.WriteOffBalance;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.WriteOffTypeEnum;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.replace.CashFlowItemBatchReplacer;
import kd.fi.gl.voucher.validate.VoucherAgainstValidator;
import kd.fi.gl.voucher.vo.VoucherEntryPK;
import kd.fi.gl.voucher.writeoff.WriteOffBalanceMap;
import kd.sdk.fi.gl.extpoint.voucher.IDescriptionBuilder;
import kd.sdk.fi.gl.extpoint.voucher.IVoucherReversalDescPlugin;

public class VoucherAgainstOp extends AbstractOperationServicePlugIn {

    /**
     * Keyed by source voucher id and filled at the start of each transaction from the operation
     * option; a voucher found here takes its dates, period and creator from the config instead of
     * the rules in createVoucher.
     */
    private Map<Long, BookedDate> bookedDateConfig;

    /**
     * Cached once per plugin instance by getGlAppData and set as sourcesys on manual reversals.
     */
    private DynamicObject glAppData;

    private static final Log logger = LogFactory.getLog("VoucherAgainstOp");

    /**
     * Evaluated once when the plugin instance is built; when true, each reversal entry gets an
     * ebizdate.
     */
    private final boolean entryBizDateEnabled =
            GLServiceFactory.getService(IVoucherBizDateService.class)
                    .isEntryBizDateEnabled();

    /**
     * Starts from DefaultDescPlugin as the default; createVoucher takes the first builder that
     * callReplaceIfPresent returns and uses it for the text of every entry of one voucher.
     */
    private final PluginProxy<IVoucherReversalDescPlugin> pluginProxy =
            PluginProxy.create(DefaultDescPlugin.getInstance(), IVoucherReversalDescPlugin.class,
                    IVoucherReversalDescPlugin.class.getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field createVoucher and the save read from the source must be listed here, or it
        // is not loaded onto the data entities.
        List<String> keys = e.getFieldKeys();
        keys.add("ispost");
        keys.add("period");
        keys.add("book");
        keys.add("booktype");
        keys.add("description");
        keys.add("vouchertype");
        keys.add("bookeddate");
        keys.add("bizdate");
        keys.add("sourcetype");
        keys.add("vdescription");
        keys.add("creator");
        keys.add("mainstatus");
        keys.add("suppstatus");
        keys.add("debitlocamount");
        keys.add("creditlocamount");
        keys.add("ischeck");
        keys.add("sourcebill");
        keys.add("localcur");
        // 原日期字段
        keys.add("bookeddate");
        keys.add("bizdate");

        keys.add("voucherbatch");
        keys.add("attachment");
        keys.add("sourcesys");
        keys.add("sourcebilltype");

        keys.add("entries.localrate");
        keys.add("entries.seq");
        keys.add("entries.edescription");
        keys.add("entries.account");
        keys.add("entries.account.dc");
        keys.add("entries.account.iscash");
        keys.add("entries.account.isbank");
        keys.add("entries.account.iscashequivalent");
        keys.add("entries.account.pltype");
        keys.add("entries.currency");
        keys.add("entries.measureunit");

        keys.add("entries.oriamount");
        keys.add("entries.creditori");
        keys.add("entries.creditlocal");
        keys.add("entries.debitori");
        keys.add("entries.debitlocal");
        keys.add("entries.expiredate");
        keys.add("entries.businessnum");
        keys.add("entries.quantity");
        keys.add("entries.assgrp");
        keys.add("entries.entrydc");
        keys.add("entries.price");

        keys.add("entries.maincfitem");
        keys.add("entries.maincfassgrp");
        keys.add("entries.maincfamount");
        keys.add("entries.suppcfitem");
        keys.add("entries.suppcfamount");
        keys.add("comassist1");
        keys.add("comassist2");
        keys.add("entries.descflexes");
        keys.add("entries.descassgrp");

        keys.add("entries.ebizdate");

        // The amount fields enabled in the multi-local-currency config change at runtime, so their
        // rate, debit, credit and currency fields are added in a loop rather than by name.
        AmountField[] amountFields = MulLocalConfig.getEnabledAmountFields();
        for (AmountField amountField : amountFields) {
            e.getFieldKeys().add(amountField.getExRateField());
            e.getFieldKeys().add(amountField.getDebitField());
            e.getFieldKeys().add(amountField.getCreditField());
            e.getFieldKeys().add(amountField.getCurrencyField().getField());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator gets the same write-off type that createVoucher uses, so a subclass that
        // overrides getWriteOffType changes both checking and building.
        e.getValidators().add(new VoucherAgainstValidator(getWriteOffType()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Must run before createVoucher, which reads bookedDateConfig for each source.
        bookedDateConfig = WriteOffOptionService.getBookedDate(getOption());
        List<DynamicObject> succ = new ArrayList<>();
        // Both ThreadCache maps are read without a null check, so they must already be present in
        // this thread; sourceVoucherBalances must also hold a balance map for every source id.
        Map<Object, DynamicObject> curPeriodDynMap = (Map<Object, DynamicObject>) ThreadCache
                .get(ThreadCacheKey.buildVchAgainstPeriodKey());
        Map<Long, WriteOffBalanceMap> sourceVoucherBalances = (Map<Long, WriteOffBalanceMap>) ThreadCache
                .get(ThreadCacheKey.buildVchAginstSourceBalKey());
        List<DynamicObject> againstVou = new ArrayList<>(dataEntities.length);
        // Holds both the source and its reversal under their own ids, so a reversal's sourcebill
        // value (the source id) finds the source when errors or successes are mapped back.
        Map<Long, DynamicObject> tempMap = new HashMap<>(dataEntities.length * 2);
        for (DynamicObject vou : dataEntities) {
            Long id = vou.getLong("id");
            long orgId = vou.getLong("org.id");
            long bookTypeId = vou.getLong("booktype.id");
            // The local amount fields depend on the org and book type, so they are looked up per
            // voucher rather than once for the batch.
            AmountField[] localAmountFields = MulLocalConfig.getEnabledLocalAmountFields(orgId, bookTypeId);
            WriteOffBalanceMap writeOffBalanceMap = sourceVoucherBalances.get(id);
            DynamicObject temp = createVoucher(vou, writeOffBalanceMap, curPeriodDynMap, localAmountFields);
            againstVou.add(temp);
            tempMap.put(vou.getLong("id"), vou);
            tempMap.put(temp.getLong("id"), temp);
        }
        if (!againstVou.isEmpty()) {
            OperateOption op = OperateOption.create();
            // Passed to the save as the edit_action variable of the save operation.
            op.setVariableValue("edit_action", "true");
            // References of the new vouchers are loaded from their ids before the save, using the
            // first voucher's type for the whole array.
            BusinessDataServiceHelper.loadRefence(againstVou.toArray(), againstVou.get(0).getDataEntityType());
            OperationResult result = SaveServiceHelper.saveOperate("gl_voucher",
                    againstVou.toArray(new DynamicObject[0]), op);
            List<DynamicObject> tempList = new ArrayList<>(againstVou.size());
            // On partial failure each reversal is checked against the saved pk ids; a failed
            // reversal is reported against its source voucher's pk with the message getErrorResult
            // found for the reversal's id.
            if (!result.isSuccess()) {
                List<Object> succIds = result.getSuccessPkIds();
                Map<Long, String> errInfo = getErrorResult(result);
                for (DynamicObject v : againstVou) {
                    Long id = v.getLong("id");
                    if (!succIds.contains(id)) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo(
                                "errorcode_001", ErrorLevel.Error,
                                tempMap.get(v.getLong("sourcebill")).getPkValue());
                        operateErrorInfo.setMessage(errInfo.get(id));
                        operationResult.addErrorInfo(operateErrorInfo);
                        getOperationResult().getAllErrorOrValidateInfo().add(operateErrorInfo);
                    } else {
                        tempList.add(v);
                        succ.add(tempMap.get(v.getLong("sourcebill")));
                    }
                }
                // The entity list is reset once, so it holds exactly the sources whose reversals
                // saved, and none when every reversal failed.
                e.setDataEntities(succ.toArray(new DynamicObject[0]));
                // Relations are written only for reversals that saved, and on full success for all
                // of them.
                saveReversRelation(tempList);
            } else {
                saveReversRelation(againstVou);
            }
        }
    }

    /**
     * Defaults to RED; the code is stored as againsttype and the type's entry amount setter fills
     * each reversal row, so a subclass can change both by overriding this.
     */
    protected WriteOffTypeEnum getWriteOffType() {
        return WriteOffTypeEnum.RED;
    }

    /**
     * Flattens every validate error of the save into reversal id to message; if one pk has several
     * errors, the last message read wins.
     */
    private Map<Long, String> getErrorResult(OperationResult result) {
        Map<Long, String> map = new HashMap<>(16);
        List<ValidateResult> validateResults = result.getValidateResult().getValidateErrors();
        for (ValidateResult validateResult : validateResults) {
            List<OperateErrorInfo> infos = validateResult.getAllErrorInfo();
            for (OperateErrorInfo info : infos) {
                map.put(Long.valueOf(info.getPkValue().toString()), info.getMessage());
                if (DebugTrace.enable()) {
                    logger.info("save fail: pkValue: " + info.getPkValue() + ",errorInfo:" + info.getMessage() + "---");
                }
            }
        }
        return map;
    }

    /**
     * 将凭证冲销关系保存
     *
     * @param datas 生成的凭证
     */
    private void saveReversRelation(List<DynamicObject> datas) {
        WriteOffService.insertRelations(datas);
    }

    /***
     * 创建冲销凭证
     * @param voucher 源凭证
     * @param writeOffBalanceMap 冲销余额Map
     * @param curPeriodDynMap 当前期间Map
     * @param localAmountFields 凭证币别字段
     * @return 冲销凭证
     */
    private DynamicObject createVoucher(DynamicObject voucher, WriteOffBalanceMap writeOffBalanceMap,
            Map<Object, DynamicObject> curPeriodDynMap, AmountField[] localAmountFields) {
        // True when at least one row has no remaining balance, so the loop below will skip rows.
        // Only in that case is the voucher rebuilt on a clone of its type, the same case in which
        // an extra entry property is registered below.
        boolean partialOffset = writeOffBalanceMap.values().stream().anyMatch(x -> !x.hasRemaining());
        DynamicObject vou = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        if (partialOffset) {
            try {
                DynamicObjectType clone = (DynamicObjectType) vou.getDynamicObjectType().clone();
                vou = new DynamicObject(clone);
            } catch (CloneNotSupportedException e) {
                throw new KDBizException(e, new ErrorCode("fi.gl.voucher.write_off_error", "Write off error: %s. "),
                        e.getMessage());
            }
        }

        IDescriptionBuilder descriptionBuilder = pluginProxy
                .callReplaceIfPresent(plugin -> plugin.getDescriptionBuilder(voucher)).get(0);
        // The id is set here, before the save, so beginOperationTransaction can key tempMap and
        // match saved pk ids to sources.
        vou.set("id", DB.genLongId("t_gl_voucher"));
        vou.set("book", voucher.getDynamicObject("book"));
        vou.set("org", voucher.getDynamicObject("org"));
        vou.set("description", voucher.getString("description"));
        vou.set("vouchertype", voucher.getDynamicObject("vouchertype"));

        vou.set("billstatus", "A");
        vou.set("isreverse", true);
        vou.set("againsttype", getWriteOffType().getCode());
        // A configured date overrides both branches below; with it, the creator is the source's
        // creator, otherwise it is the current user.
        BookedDate bookedDate = bookedDateConfig.get(voucher.getLong("id"));
        if (bookedDate != null) {
            vou.set("bizdate", bookedDate.getBizDate());
            vou.set("bookeddate", bookedDate.getBookedDate());
            vou.set("period_id", bookedDate.getPeriodId());
            vou.set("creator", voucher.getDynamicObject("creator"));
        } else {
            // The book's current period is swapped for the row held in curPeriodDynMap under its
            // id, since periodtype and enddate are read from that row below.
            DynamicObject curperiod = voucher.getDynamicObject("book").getDynamicObject("curperiod");
            long curPeriodId = curperiod.getLong("id");
            curperiod = curPeriodDynMap.get(curPeriodId);
            long sourcePeriodId = voucher.getLong("period_id");
            // When the source's period id is not greater than the book's current period id, the
            // reversal goes into the current period (or the period of today's date). Otherwise it
            // keeps the source's booked date and period.
            if (sourcePeriodId <= curPeriodId) {
                boolean isUseSysTime = (Boolean) VoucherArgConfigServiceHelper
                        .getArgValue(voucher.getLong("org.id"), ContextUtil.getUserId(),
                                ArgKey.isusesystime);
                long periodId;
                Date bookDate;
                // The org and user option isusesystime chooses between today's date, whose period
                // is found through the current period's period type, and the current period
                // itself.
                if (isUseSysTime) {
                    // 如果是根据系统时间，则设置当前时间
                    // 设置日期
                    bookDate = DateUtil.makeDateOnDayStrart(new Date());
                    // 设置期间
                    DynamicObject periodByDate = PeriodUtil.getPeriodByDate(bookDate,
                            curperiod.getDynamicObject("periodtype").getLong("id"));
                    periodId = periodByDate.getLong("id");
                } else {
                    // 设置日期
                    periodId = curPeriodId;
                    // Example: a source in the current period keeps its own booked date; a source
                    // in an earlier period is booked on the current period's end date.
                    bookDate = (sourcePeriodId == curPeriodId) ?
                            voucher.getDate("bookeddate") :
                            curperiod.getDate("enddate");
                }
                vou.set("bookeddate", bookDate);
                vou.set(GLField.id_("period"), periodId);
                // Only the period id was set, so the reference is loaded here to fill the period
                // object on the new voucher.
                BusinessDataReader.loadRefence(new DynamicObject[] {vou}, vou.getDataEntityType());
            } else {
                vou.set("bookeddate", voucher.getDate("bookeddate"));
                DynamicObject period = voucher.getDynamicObject("period");
                vou.set("period", period);
                vou.set(GLField.id_("period"), period.getLong("id"));
            }
            vou.set("bizdate", voucher.getDate("bizdate"));
            vou.set("creator_id", RequestContext.get().getCurrUserId());
        }

        vou.set("booktype", voucher.getDynamicObject("booktype"));
        vou.set("mainstatus", voucher.getString("mainstatus"));
        vou.set("suppstatus", voucher.getString("suppstatus"));
        vou.set("sourcebill", voucher.getLong("id"));
        // handtype defaults to true when the option does not carry it. A manual reversal keeps
        // source type e only when the source has it, otherwise uses 0, and points its source
        // system and bill type at the general ledger; a non-manual one copies all three from the
        // source.
        String handType = getOption().getVariableValue("handtype", Boolean.TRUE.toString());
        if (Boolean.TRUE.toString().equals(handType)) {
            if ("e".equals(voucher.get("sourcetype"))) {
                vou.set("sourcetype", "e");
            } else {
                vou.set("sourcetype", "0");
            }
            vou.set("sourcesys", getGlAppData());
            vou.set("sourcebilltype_id", "gl_voucher");
        } else {
            vou.set("sourcetype", voucher.get("sourcetype"));
            vou.set("sourcesys", voucher.get("sourcesys"));
            vou.set("sourcebilltype", voucher.get("sourcebilltype"));
        }

        vou.set("createtime", new Date());
        // Copies the currency id of each enabled local amount field, so the amount setter and
        // rates below match the source's currencies.
        for (AmountField amountField : localAmountFields) {
            String currencyIdProp = amountField.getCurrencyField().getField() + "_id";
            vou.set(currencyIdProp, voucher.getLong(currencyIdProp));
        }

        int seq = 1;
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        DynamicObjectCollection writeOffEntries = vou.getDynamicObjectCollection("entries");
        // The new voucher's entries are cleared first so that seq and entryIds line up with only
        // the rows added in this loop.
        writeOffEntries.clear();
        // Decided from the org and the source's booked date; when true, both cash flow amounts
        // below are written with the opposite sign.
        boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(voucher.getLong("org.id"),
                voucher.getDate("bookeddate"));

        DynamicProperty sourceEntryProp = null;
        if (partialOffset) {
            // Registered as a Long property defaulting to 0 and marked DB-ignored; it carries each
            // reversal row's source entry id for later steps.
            sourceEntryProp = writeOffEntries.getDynamicObjectType().registerProperty("writeoffsourceentryid",
                    Long.class, 0L, false);
            sourceEntryProp.setDbIgnore(true);
        }
        // One id is made per source row even though skipped rows use none; seq counts only kept
        // rows, so entryIds[seq - 1] stays inside the array.
        long[] entryIds = DB.genLongIds("t_gl_voucherentry", entries.size());

        // Built for the reversal's org and period, so it needs the period id set above; each entry
        // is queued in the loop and handled together by finish.
        CashFlowItemBatchReplacer<DynamicEntryWrap> cashFlowItemBatchReplacer =
                BatchReplacerFactory.createCombinedBatchReplacer(
                        vou.getLong("org.id"),
                        vou.getLong(GLField.id_("period")),
                        false,
                        "maincfassgrp");
        for (DynamicObject entry : entries) {
            VoucherEntryPK sourceEntryPK = new VoucherEntryPK(entry);
            // Every source row must have a balance in the map, since rowBal is read without a null
            // check; rows whose balance has nothing remaining are skipped.
            WriteOffBalance rowBal = writeOffBalanceMap.get(sourceEntryPK);
            if (!rowBal.hasRemaining()) {
                continue;
            }
            DynamicObject newEntry = writeOffEntries.addNew();
            newEntry.set("id", entryIds[seq - 1]);
            newEntry.set("seq", seq);

            if (sourceEntryProp != null) {
                sourceEntryProp.setValue(newEntry, sourceEntryPK.getEntryId());
            }

            // Entry text comes from the builder chosen once for this voucher, from the source
            // entry's description.
            newEntry.set("edescription", descriptionBuilder.build(entry));

            newEntry.set("account", entry.getDynamicObject("account"));
            // A source row without its own ebizdate takes the reversal header's bizdate, which was
            // set above.
            if (entryBizDateEnabled) {
                Date entryBizDate = entry.getDate("ebizdate");
                if (entryBizDate == null)
                    entryBizDate = vou.getDate("bizdate");
                newEntry.set("ebizdate", entryBizDate);
            }

            // A reversal row gets an expire date only when the source row has one, and the value
            // comes from the expire date option's getter for this voucher and entry.
            if (entry.getDate("expiredate") != null) {
                newEntry.set("expiredate",
                        VoucherEditArgHelper.getExpireDateOption(vou).getDateGetter().apply(vou, entry));
            }
            newEntry.set("assgrp", entry.get("assgrp"));
            newEntry.set("currency", entry.getDynamicObject("currency"));
            newEntry.set("localrate", entry.get("localrate"));
            newEntry.set("measureunit", entry.getDynamicObject("measureunit"));

            newEntry.set("price", entry.getBigDecimal("price"));
            newEntry.set("businessnum", entry.getString("businessnum"));
            newEntry.set("descflexes", entry.get("descflexes"));
            newEntry.set("descassgrp", entry.get("descassgrp"));

            for (AmountField amountField : localAmountFields) {
                newEntry.set(amountField.getExRateField(), entry.getBigDecimal(amountField.getExRateField()));
            }
            // Fills the row's amounts from its remaining balance; the cash flow amounts below are
            // computed from the local debit and credit this sets.
            getWriteOffType().getEntryAmountSetter().setValue(rowBal, localAmountFields, newEntry);
            // 设置主现金流量项
            DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
            if (mainCfItem != null) {
                // Example: creditlocal 100 and debitlocal 0 give 100; an item with direction o
                // turns it into -100, and a local-set org flips it back to 100.
                BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal").subtract(
                        newEntry.getBigDecimal("debitlocal"));
                newEntry.set("maincfitem", mainCfItem);
                newEntry.set("maincfassgrp", entry.getLong("maincfassgrp.id"));
                // 根据现金流量项方向，计算分录的现金流量金额
                BigDecimal mainCfAmount = mainCfItem.getString("direction").equals("o")
                        ? crSubDr.negate()
                        : crSubDr;
                newEntry.set("maincfamount", isLocalSet ? mainCfAmount.negate() : mainCfAmount);
            }
            // 设置对方现金流量项
            DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
            // The supplementary amount uses credit minus debit, except that a row with a main item
            // on a profit and loss account uses debit minus credit; the local-set flip then
            // applies as for the main amount.
            if (suppCfItem != null) {
                // 默认取贷方减借方
                BigDecimal crSubDr = newEntry.getBigDecimal("creditlocal").subtract(
                        newEntry.getBigDecimal("debitlocal"));
                // 如果有主现金流量项且是损益类科目，则取借方减贷方
                if (mainCfItem != null && GLUtil.isPLAcct(entry.getDynamicObject("account"))) {
                    crSubDr = newEntry.getBigDecimal("debitlocal").subtract(
                            newEntry.getBigDecimal("creditlocal"));
                }
                newEntry.set("suppcfitem", suppCfItem);
                newEntry.set("suppcfamount", isLocalSet ? crSubDr.negate() : crSubDr);
            }

            // Queued after both cash flow items are set, so the replacer sees the final values of
            // the row.
            cashFlowItemBatchReplacer.addReplace(new DynamicEntryWrap(newEntry));

            // 辅助核算项
            int index = 0;
            DynamicProperty propertyBuf;
            while ((propertyBuf = entry.getDynamicObjectType()
                    .getProperty(GLField.id_(CommonAssistUtil.getComassistField(++index)))) != null) {
                newEntry.set(propertyBuf.getName(), propertyBuf.getValueFast(entry));
            }

            seq++;
        }
        // Must run after every row is queued and before the voucher is returned, since the queued
        // replacements are applied here.
        cashFlowItemBatchReplacer.finish();
        return vou;
    }

    /**
     * Loaded once per plugin instance from cache, using the complex type of the bill entity's
     * sourcesys property, and reused for every manual reversal.
     */
    private DynamicObject getGlAppData() {
        if (glAppData == null) {
            MainEntityType billEntityType = this.billEntityType;
            BasedataProp sourcesysProp = (BasedataProp) billEntityType.findProperty("sourcesys");
            glAppData = BusinessDataServiceHelper.loadSingleFromCache("83bfebc8000017ac",
                    sourcesysProp.getComplexType());
        }
        return glAppData;
    }

    /**
     * Builds one reversal entry's text: the prefix alone when the source text is blank, else
     * prefix, a hyphen and the source text, cut to length when length is positive. Example: prefix
     * P, text abc and length 4 give P-ab; length 5 or 0 gives P-abc.
     */
    static class DefaultBuilder implements IDescriptionBuilder {
        private final String prefix;
        private final int length;

        DefaultBuilder(String prefix, int length) {
            this.prefix = prefix;
            this.length = length;
        }

        @Override
        public String build(DynamicObject entry) {
            String desc = entry.getString("edescription");
            if (StringUtils.isNotBlank(desc)) {
                desc = prefix + '-' + desc;
            } else {
                desc = prefix;
            }
            if (length > 0 && desc.length() > length) {
                return desc.substring(0, length);
            } else {
                return desc;
            }
        }
    }

    /**
     * Default extension returned as one shared instance. It builds a DefaultBuilder whose prefix
     * joins, with single spaces, the localized text keyed VoucherAgainstValidator_5, the period
     * name, the voucher type name, the bill number and the text keyed VoucherAgainstValidator_6.
     * The cut length is the max length of the gl_voucher edescription field.
     */
    static class DefaultDescPlugin implements IVoucherReversalDescPlugin {

        private static final DefaultDescPlugin INSTANCE = new DefaultDescPlugin();

        public static DefaultDescPlugin getInstance() {
            return INSTANCE;
        }

        @Override
        public IDescriptionBuilder getDescriptionBuilder(DynamicObject voucher) {
            return new DefaultBuilder(String.format("%1$s %2$s %3$s %4$s %5$s",
                    ResManager.loadKDString("冲销", "VoucherAgainstValidator_5", GLApp.instance.oppluginModule()),
                    voucher.getLocaleString("period.name").getLocaleValue(),
                    voucher.getLocaleString("vouchertype.name").getLocaleValue(),
                    voucher.getString("billno"),
                    ResManager.loadKDString("号凭证", "VoucherAgainstValidator_6", GLApp.instance.oppluginModule())),
                    ((TextAreaProp) EntityMetadataCache.getDataEntityType("gl_voucher").getAllFields()
                            .get("edescription")).getMaxLenth());
        }
    }
}
