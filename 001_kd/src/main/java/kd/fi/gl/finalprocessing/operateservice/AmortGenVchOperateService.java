/*
 * Builds one general-ledger voucher from a voucher amortization scheme for the current period,
 * then records the outcome back on the scheme once the voucher is saved. initField must run first:
 * it creates amortInfo and vchAmortScheme, and every later method reads them. constructVoucher
 * fills the header. It then adds the lines through one of two paths: per-row generator factories
 * for newer schemes, or the deprecated genVoucher path, which splits amounts over leaf accounts
 * and assist-accounting combinations. Finally it offers the lines to an IAmountAllocate extension.
 * afterSaveVoucher writes a relation record for each saved voucher and appends an amortization
 * record row to each scheme, advancing its amounts, status and period counters.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.finalprocess.constant.VchAmortConstant;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocessing.amort.dest.DestEntryGeneratorFactory;
import kd.fi.gl.finalprocessing.amort.plantype.TargetEntryGeneratorFactory;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.validate.AmortGenVchValidator;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherAmortSchemeUtils;
import kd.sdk.fi.gl.extpoint.amort.IAmountAllocate;

/**
 * 摊销生成凭证
 * 
 */
public class AmortGenVchOperateService extends AbstractFinalProcessingOperateService {
    /**
     * Created in initField from the scheme entity and the operation options. It supplies the
     * current period, account book, currencies, exchange table and the VoucherInfo that every
     * build step fills.
     */
    private AmortGenVchInfo amortInfo;
    /**
     * Built in initField from the scheme and the opened-period option. It serves permission checks
     * on base data, the account table id, the org, and the current period that is used to resolve
     * account versions and leaf accounts.
     */
    private VchAmortScheme vchAmortScheme;
    /**
     * Field keys of the scheme entity. The TARGET* keys address rows of the "targetaccounts"
     * entry, whose direction is read from plandirection. The DEST* keys below address rows of
     * "destaccounts".
     */
    private static final String PERIODAMORTAMOUNT = "periodamortamount";
    private static final String TARGETENTRY = "targetaccounts";
    private static final String TARGETCURRENCY = "targetcurrency";
    private static final String TARGETAMOUNT = "planamount";
    private static final String TARGETASSGRP = "targetassgrp";
    private static final String TARGETLOCAL = "targetlocal";
    private static final String TARGETROWID = "targetrowid";
    private static final String DESTENTRY = "destaccounts";
    private static final String DESTCURRENCY = "destcurrency";
    private static final String DESTAMOUNT = "destamount";
    private static final String DESTLOCAL = "destlocal";
    private static final String DESTROWID = "destrowid";
    private static final String DESTASSGRP = "destassgrp";
    private static final String TOTALAMOUNT = "totalamount";
    private static final String PLANDIRECTION = "plandirection";
    private static final String DESTDIRECTION = "destdirection";
    private static final String PLANTYPE = "plantype";
    private static final String amortAssgrpEntityName = "gl_finalprocess_assgrp";
    /**
     * Filled only by genVoucher through parseExpToAssgrpId. It maps a target or dest row id to the
     * assist-accounting ids configured for that row. A missing key means the row produces a single
     * line per leaf account.
     */
    private Map<String, Set<Long>> rowToHgMap;

    /**
     * 添加校验
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator with the org and account-book field keys of the scheme, so it
        // runs before the operation builds anything.
        e.addValidator(new AmortGenVchValidator("org", "accountbooks"));
    }

    /**
     * 初始化参数
     */
    @Override
    public void initField(DynamicObject dataEntity) {
        // Set before AmortGenVchInfo is constructed, so the option is already on the operateOption
        // instance that is passed to it.
        operateOption.setVariableValue("inittable", Boolean.TRUE.toString());
        amortInfo = new AmortGenVchInfo(dataEntity, operateOption);
        // Defaults to "0" when the option is absent, so VchAmortScheme then gets period id 0. A
        // non-numeric value makes Long.valueOf throw NumberFormatException.
        String openedPeriod = operateOption.getVariableValue("openedperiod", "0");
        Long openedPeriodId = Long.valueOf(openedPeriod);
        this.vchAmortScheme = new VchAmortScheme(dataEntity, openedPeriodId);
    }

    /**
     * Order matters. The header is set first, then the lines are added, and only then is the
     * finished line list handed to the allocation extension. The result is a one-element list.
     */
    @Override
    public List<VoucherInfo> constructVoucher() {
        VoucherInfo voucherInfo = amortInfo.getVoucherInfo();
        constructVoucherHead(voucherInfo);
        constructVoucherEntries(voucherInfo);
        fireAmountAllocate(voucherInfo);
        return Stream.of(voucherInfo).collect(Collectors.toList());
    }

    /**
     * 表头
     * @param voucherInfo
     */
    private void constructVoucherHead(VoucherInfo voucherInfo) {
        // Every header value comes from amortInfo. The user id from the request context must be
        // numeric for parseLong to succeed.
        AccountBookInfo accountBookInfo = amortInfo.getAccountBookInfo();
        voucherInfo.setDesc(amortInfo.getVoucherDesc());

        voucherInfo.setPeriod(amortInfo.getCurPeriodId());
        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
        voucherInfo.setAttachMent(amortInfo.getDataEntity().getInt("attachments"));
        // New vouchers start with status "A", and source type "5" below marks them as produced by
        // amortization. afterSaveVoucher writes the same "5" as the relation type.
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
        voucherInfo.setBookType(accountBookInfo.getBookTypeId());
        voucherInfo.setVoucherType(amortInfo.getVoucherTypeId());
        voucherInfo.setSourceType("5");
        voucherInfo.setOrg(accountBookInfo.getOrgId());

        // The current period must exist in bd_period, because its begin and end dates are read
        // without a null check.
        QFilter periodf = new QFilter("id", "=", amortInfo.getCurPeriodId());

        // 日期回填 没有期间 使用期末日期
        DynamicObject curPeriod = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter[] {periodf});
        Date newDate = new Date();
        Date beginDate = curPeriod.getDate("begindate");
        Date endDate = curPeriod.getDate("enddate");
        Date voucherDate = null;
        // Both comparisons are strict. Today's date is used only when it falls strictly inside the
        // period; otherwise the period end date is used. Example: for a period of 1–31 March run
        // on 5 April, the business and booked dates become 31 March.
        if (newDate.after(beginDate) && newDate.before(endDate)) {
            voucherDate = newDate;
        } else {
            voucherDate = endDate;
        }

        voucherInfo.setBizDate(voucherDate);
        voucherInfo.setBookedDate(voucherDate);

        voucherInfo.loadRefence();
    }

    /**
     * Target rows are always added before dest rows. fireAmountAllocate relies on this order when
     * it takes the first lines as the target side. Older schemes go through genVoucher, whose
     * return value is not used here.
     */
    private void constructVoucherEntries(VoucherInfo voucherInfo) {
        DynamicObject scheme = amortInfo.getDataEntity();
        if (VoucherAmortSchemeUtils.isNewVersion(scheme, VoucherAmortSchemeUtils.Action.GenVch)) {
            scheme.getDynamicObjectCollection(TARGETENTRY)
                    .forEach(targetRow -> createEntriesForSingleTargetRow(voucherInfo, targetRow));
            scheme.getDynamicObjectCollection(DESTENTRY)
                    .forEach(destRow -> createEntriesForSingleDestRow(voucherInfo, destRow));
        } else {
            genVoucher();
        }
    }

    private void createEntriesForSingleTargetRow(VoucherInfo voucherInfo, DynamicObject targetRow) {
        // The plan type stored on each target row selects the generator. The amortInfo and the row
        // are passed under the keys "amortInfo" and "targetRow". The ImmutableMap is copied into a
        // HashMap so the builder receives a mutable map.
        PlanType planType = PlanType.getType(targetRow.getString(PLANTYPE));
        TargetEntryGeneratorFactory.get(planType)
                .build(new HashMap<>(ImmutableMap.of("amortInfo", amortInfo, "targetRow", targetRow)))
                .generateEntry(voucherInfo);
    }

    /**
     * A single dest generator serves every dest row. It receives the row under "destRow" along
     * with amortInfo, and appends its lines to the same voucher after all target lines.
     */
    private void createEntriesForSingleDestRow(VoucherInfo voucherInfo, DynamicObject destRow) {
        DestEntryGeneratorFactory.get()
                .build(new HashMap<>(ImmutableMap.of("amortInfo", amortInfo, "destRow", destRow)))
                .generateEntry(voucherInfo);
    }

    /**
     * 保存成功后的回调
     * 保存关联关系
     * @param opResult
     */
    @Override
    public void afterSaveVoucher(HashMap<Long, OperationResult> opResult) {
        // opResult is keyed by scheme id, and each value holds the save result for that scheme's
        // vouchers. A null map means nothing was saved, so no scheme is touched.
        if (opResult == null) {
            return;
        }
        // 摊销方案ID
        Set<Long> schemeIds = new HashSet<>();
        schemeIds.addAll(opResult.keySet());
        String entityName = "gl_voucheramortacheme";
        // All schemes are loaded in one batch, and each id in schemeIds came from opResult. The
        // lookup in the loop therefore finds a result for every loaded scheme.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // 摊销方案
        DynamicObject[] schemeDyns = BusinessDataServiceHelper.load(schemeIds.toArray(), entityType);
        // 关联关系
        List<DynamicObject> relationDyn = new ArrayList<DynamicObject>();
        BigDecimal hundred = new BigDecimal("100");
        for (DynamicObject schemeInfo : schemeDyns) {
            long schemeid = schemeInfo.getLong("id");
            OperationResult result = opResult.get(schemeid);
            // Only vouchers that saved successfully are queried back, so failed ones get neither a
            // relation row nor an amortization record.
            List<Object> ids = result.getSuccessPkIds();
            QFilter fids = new QFilter("id", "in", ids);
            DynamicObjectCollection voucherDyns =
                    QueryServiceHelper.query("gl_voucher", "id,period", new QFilter[] {fids});
            // 如果未生成凭证
            if (voucherDyns.size() == 0) {
                // With no saved voucher, the scheme's amounts, status and counters stay unchanged
                // for this period.
                continue;
            }
            // 保存关联关系
            for (DynamicObject voucherDyn : voucherDyns) {
                DynamicObject amortschemevoucherref =
                        BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
                // Relation type "5", the same code set as the voucher source type, links each
                // voucher as the target entity to the scheme as the source entity, along with the
                // voucher's period.
                amortschemevoucherref.set("type", "5");
                amortschemevoucherref.set("iseffective", 1);
                amortschemevoucherref.set("targentity", voucherDyn.get("id"));
                amortschemevoucherref.set("srcentity", schemeInfo.get("id"));
                amortschemevoucherref.set("period", voucherDyn.get("period"));
                relationDyn.add(amortschemevoucherref);
            }

            // 获取创建出来的凭证期间
            long voucherPeriodId = voucherDyns.get(0).getLong("period");

            // 摊销记录添加一行
            DynamicObject newRow = schemeInfo.getDynamicObjectCollection("policies").addNew();
            // Computed before amortamount, planperiod and amortperiod are changed below.
            // getCurAmortAmount reads those fields to find the end period and the last-period
            // remainder, so reordering these steps would change the amount.
            BigDecimal periodAmortVal = getCurAmortAmount(schemeInfo);
            // 精度处理
            DynamicObject currency = schemeInfo.getDynamicObject("currency");
            if (currency != null) {
                // Rounded to the scheme currency's amount precision, HALF_UP, before it is added
                // to the running total. Otherwise an unrounded value could keep totalamount and
                // amortamount from ever matching.
                periodAmortVal = periodAmortVal.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
            }
            BigDecimal totalamount = schemeInfo.getBigDecimal("totalamount");
            // 已摊销金额
            BigDecimal amortAmountVal = schemeInfo.getBigDecimal("amortamount");

            // A null amortamount means nothing has been amortized yet, so the period amount
            // becomes the first cumulative value.
            if (null == amortAmountVal) {
                amortAmountVal = periodAmortVal;
            } else {
                amortAmountVal = amortAmountVal.add(periodAmortVal);
            }

            // 如果摊销金额==摊销总额,摊销状态为已终止
            if (totalamount.compareTo(amortAmountVal) == 0) {
                // Status "3" applies only when the cumulative amount exactly equals the total,
                // compared by value so the scale is ignored. Any other result, including
                // overshooting, leaves status "2".
                schemeInfo.set("status", "3");
            } else {
                schemeInfo.set("status", "2");
            }

            // 已摊销金额
            schemeInfo.set("amortamount", amortAmountVal);
            // 摊销期间
            BigDecimal curAmortPeriod = getCurAmortPeriod(schemeInfo);
            // 剩余期间
            BigDecimal planperiodCount = schemeInfo.getBigDecimal("planperiod");
            // The remaining periods drop and the amortized periods rise by the same amount. Their
            // sum therefore stays constant, which is the count getCurAmortAmount uses to locate
            // the end period.
            schemeInfo.set("planperiod", planperiodCount.subtract(curAmortPeriod));
            // 已摊销期间
            BigDecimal amortperiodCount = schemeInfo.getBigDecimal("amortperiod");
            schemeInfo.set("amortperiod", amortperiodCount.add(curAmortPeriod));

            newRow.set("period", voucherPeriodId);
            // The ratio is a percentage with two decimals. Example: 100 out of a total of 1200
            // gives 100×100/1200 = 8.33.
            newRow.set("policiesratio", periodAmortVal.multiply(hundred).divide(totalamount, 2, RoundingMode.HALF_UP));
            newRow.set("amount", periodAmortVal);
            newRow.set("curamortperiod", curAmortPeriod);
            // The period-detail value is written only for schemes that take the newer generation
            // path, the same check constructVoucherEntries uses.
            if (VoucherAmortSchemeUtils.isNewVersion(schemeInfo, VoucherAmortSchemeUtils.Action.GenVch)) {
                newRow.set("perioddetail", VoucherAmortSchemeUtils.getPeriodDetail(schemeInfo));
            }
        }
        // Schemes are saved before the relation rows, and each is saved as a single batch after
        // the loop.
        SaveServiceHelper.save(schemeDyns);
        // 保存关联关系
        SaveServiceHelper.save(relationDyn.toArray(new DynamicObject[] {}));
    }

    /**
     * Period-based schemes always count one period. For date-based schemes the portion of the
     * current period is delegated to VoucherAmortSchemeUtils, using the scheme's date range and
     * remaining plan periods, so the value may differ from one.
     */
    private BigDecimal getCurAmortPeriod(DynamicObject scheme) {
        String amortStyle = scheme.getString("amortstyle");
        // 如果是按期间摊销，一期
        BigDecimal curAmortperiod = BigDecimal.ONE;
        // 按日期摊销
        if (AmortStyle.DATE.getValue().equals(amortStyle)) {
            // 组织
            Long orgId = scheme.getLong("org.id");
            // 账簿类型
            Long bookTypeId = scheme.getLong("accountbooks.id");
            Date dateBegin = scheme.getDate("begindate");
            Date dateEnd = scheme.getDate("enddate");
            // 计算本期摊销期间

            curAmortperiod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId, dateBegin, dateEnd,
                    scheme.getBigDecimal("planperiod"), amortInfo.getCurPeriodId());
        }
        return curAmortperiod;
    }

    /**
     * Returns the amount to amortize in the current period. Custom schemes use their per-period
     * table. Other schemes use the stored periodamortamount, replaced by the remainder in the end
     * period or scaled by the period portion for date-based schemes.
     */
    private BigDecimal getCurAmortAmount(DynamicObject scheme) {
        String amortStyle = scheme.getString("amortstyle");
        // 本期摊销金额
        BigDecimal periodAmortAmountVal = scheme.getBigDecimal(PERIODAMORTAMOUNT);
        // 自定义摊销
        if (AmortStyle.isCustome(amortStyle)) {
            // 会计簿视图
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(scheme.getLong("org_id"),
                    scheme.getLong("accountbooks_id"));
            // The custom branch matches against the account book's current period taken from
            // AccSysUtil, not against amortInfo. If no custom row covers that period, the whole
            // operation fails with a business exception.
            Optional<DynamicObject> first = scheme.getDynamicObjectCollection("custompolicies").stream().filter(
                    v -> v.getLong("cperiod_id") == bookInfo.getCurPeriodId()).findFirst();
            if (!first.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间。",
                        "AmortGenVchOperateService_0", "fi-gl-opplugin", new Object[0]));
            }
            DynamicObject dyn = first.get();

            BigDecimal curAmortAmountFor = dyn.getBigDecimal("camount");
            // The custom amount is converted with the rate of the first target row only, so
            // multi-row schemes all share that one rate.
            BigDecimal rate = scheme.getDynamicObjectCollection("targetaccounts").get(0)
                    .getBigDecimal("rate");
            return curAmortAmountFor.multiply(rate);
        }

        // 0 means no end period was found. In that case no remainder or date scaling applies, and
        // the stored periodamortamount is returned unchanged.
        long endPeriodId = 0;
        // 按期间
        if (!AmortStyle.DATE.getValue().equals(amortStyle)) {
            DynamicObject startDyn = scheme.getDynamicObject("startperiod");
            int planCount = scheme.getInt("planperiod");
            int amortCount = scheme.getInt("amortperiod");

            // The end period is found by counting plan plus already-amortized periods from the
            // start period. That sum is unchanged by afterSaveVoucher, so the end period stays
            // fixed across runs.
            endPeriodId = VoucherAmortSchemeUtils.getMaxPeriodIdByCount(startDyn.getLong("id"), planCount + amortCount,
                    "0");
        } else {
            Date dateEnd = scheme.getDate("enddate");
            // For date-based schemes the end period is the period of the book's period type that
            // contains the scheme end date. A null result leaves endPeriodId at 0.
            DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, amortInfo.getAccountBookInfo().getPeriodTypeId(),
                    false);
            endPeriodId = endPeriod == null ? 0 : endPeriod.getLong("id");
        }

        // 会计账簿当前期间等于摊销方案结束期间，摊销金额=摊销总额-已摊销金额
        if (endPeriodId != 0) {
            Long curPeriodId = amortInfo.getCurPeriodId();
            // In the end period the remainder is taken, so earlier rounding leaves no residue.
            // Example: a total of 100 over three periods at 33.33 each, with 66.66 already
            // amortized, gives 33.34 in the last period.
            if (curPeriodId.equals(endPeriodId)) {
                // 摊销总额
                BigDecimal total = scheme.getBigDecimal("totalamount");
                // A null total or null amortized amount counts as zero, so a scheme with no
                // history takes its full total in its end period.
                total = total == null ? BigDecimal.ZERO : total;
                BigDecimal amortAmountVal = scheme.getBigDecimal("amortamount");
                amortAmountVal = amortAmountVal == null ? BigDecimal.ZERO : amortAmountVal;
                // 本期摊销金额
                periodAmortAmountVal = total.subtract(amortAmountVal);
            } else {
                // 如果摊销模式为按日期摊销，重新计算摊销金额
                if (AmortStyle.DATE.getValue().equals(amortStyle)) {
                    // 组织
                    Long orgId = scheme.getLong("org.id");
                    // 账簿类型
                    Long bookTypeId = scheme.getLong("accountbooks.id");
                    Date dateBegin = scheme.getDate("begindate");
                    Date dateEnd = scheme.getDate("enddate");
                    // 计算本期摊销期间
                    BigDecimal curAmortperiod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(orgId, bookTypeId,
                            dateBegin, dateEnd, scheme.getBigDecimal("planperiod"), amortInfo.getCurPeriodId());
                    // Outside the end period, a date-based scheme scales its per-period amount by
                    // the portion of the current period. Example: 300 per period with a portion of
                    // 0.5 gives 150.
                    periodAmortAmountVal = periodAmortAmountVal.multiply(curAmortperiod);
                }
            }
        }
        return periodAmortAmountVal;
    }

    /**
     * Intentionally empty. The relation records for this operation are written in afterSaveVoucher
     * from the save results.
     */
    @Override
    public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos, OperationResult operationResult) {}

    /**
     * 生成凭证
     * 
     * @return
     */
    @Deprecated
    private VoucherInfo genVoucher() {
        // Legacy generation. It splits each dest row and each target row across its leaf accounts
        // and assist-accounting combinations, and gives the last line of the final row the
        // remainder. Both entry collections must be non-empty, because their first rows supply the
        // direction and rate.
        VoucherInfo newVoucher = amortInfo.getVoucherInfo();

        DynamicObject schemeDyn = amortInfo.getDataEntity();
        // 汇率表id
        long exrateTableId = amortInfo.getExchangeTableId();
        // 本位币id
        long baseCurrencyId = amortInfo.getBaseCurrencyId();

        DynamicObject localCurrency =
                BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyId, "bd_currency");
        int localPrecesion = localCurrency.getInt("amtprecision");
        // 摊销方式
        String amortStyle = schemeDyn.getString("amortstyle");

        // 分录行到核算项目id的映射
        rowToHgMap = parseExpToAssgrpId();
        // 转入科目集合
        DynamicObjectCollection destaccountsCols = schemeDyn.getDynamicObjectCollection(DESTENTRY);
        // 待摊科目集合
        DynamicObjectCollection targetAccountsCols = schemeDyn.getDynamicObjectCollection(TARGETENTRY);

        // 本期摊销金额
        BigDecimal currentPeriodAmount = BigDecimal.ZERO;
        // Each side's direction comes from its first row and applies to every line on that side.
        // "-1" means credit in setEntryByDirction.
        String targetDc = targetAccountsCols.get(0).getString(PLANDIRECTION);
        String destDc = destaccountsCols.get(0).getString(DESTDIRECTION);
        // 如果自定义摊销相关金额计算
        if (AmortStyle.isCustome(schemeDyn.getString("amortstyle"))) {
            // For custom schemes the raw current-period amount is kept without a rate for the
            // target-side ratio below. A missing period row aborts the operation here.
            Optional<DynamicObject> first = schemeDyn.getDynamicObjectCollection("custompolicies").stream().filter(
                    v -> v.getLong("cperiod_id") == amortInfo.getCurPeriodId().longValue())
                    .findFirst();
            if (!first.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("自定义摊销期间不包含会计账簿当前期间。",
                        "AmortGenVchOperateService_0", "fi-gl-opplugin", new Object[0]));
            }
            DynamicObject dyn = first.get();
            currentPeriodAmount = dyn.getBigDecimal("camount");
        }
        // 本期摊销金额
        BigDecimal periodAmortAmountval = getCurAmortAmount(schemeDyn);
        BigDecimal destPeriodAmortAmountval;
        // 待摊方和转入方方向一致，转入方取负数
        if (targetDc.equals(destDc)) {
            // When both sides post in the same direction, the dest total is negated. The dest
            // lines then carry the opposite sign and offset the target lines on the same side.
            destPeriodAmortAmountval = periodAmortAmountval.multiply(new BigDecimal(-1));
        } else {
            destPeriodAmortAmountval = periodAmortAmountval;
        }
        VoucherEntryInfo entry = null;
        // 转入科目分录数
        int destEntryCount = destaccountsCols.size();
        // 序列索引
        int maxIndex = destEntryCount - 1;
        // 折算率
        BigDecimal rate = schemeDyn.getDynamicObjectCollection("targetaccounts").get(0)
                .getBigDecimal("rate");

        // A null rate on the first target row is derived from the exchange table for today's date,
        // converting the target currency to the book's base currency. When the two currencies are
        // the same, the rate is 1.
        if (null == rate) {
            DynamicObject accountbook =
                    BusinessDataServiceHelper.loadSingle(newVoucher.getBook(), "gl_accountbook");
            long baseCurrency_Id = accountbook.getLong("basecurrency_id");
            long targetCuarrencyId = targetAccountsCols.get(0).getLong("targetcurrency_id");
            // 计算去折算率
            ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(targetCuarrencyId, baseCurrency_Id,
                    exrateTableId, new Date());
            rate = baseCurrency_Id == targetCuarrencyId ? BigDecimal.ONE : exchangeRate.getDirectRate();
        }
        // Running sum of rounded local amounts on the dest side. The last dest line takes the dest
        // total minus this sum.
        BigDecimal destCountAmount = BigDecimal.ZERO;
        List<Long> accountIds = new ArrayList<>(destaccountsCols.size() * 2);

        for (DynamicObject destAccount : destaccountsCols) {
            accountIds.add(destAccount.getLong("destaccount_id"));
        }
        // All dest accounts are loaded in one call, so the loop can resolve each row's account
        // version without querying row by row.
        Map<Long, DynamicObject> accountMap = getAccountMap(accountIds);

        // 转入科目生成分录
        for (int i = 0; i < destEntryCount; i++) {
            DynamicObject destAccount = destaccountsCols.get(i);
            long destAccountId = destAccount.getLong("destaccount_id");
            String destAccountNumber = destAccount.getString("destaccount.number");

            // Every dest account must still be in the org's usable accounts. The first one that is
            // not stops the whole voucher with an exception naming its number.
            if (this.vchAmortScheme.getSelfBaseDatas("bd_accountview", new Long[] {destAccountId}).isEmpty()) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("该组织已没有转入科目%s的权限，请重新修改方案。",
                                "AmortGenVchOperateService_2", "fi-gl-opplugin", new Object[0]), destAccountNumber));
            }

            // Keyed by account id to a text naming the dest row (1-based), so later processing on
            // this thread can refer to the scheme row.
            ThreadCache.put(destAccountId,
                    String.format(ResManager.loadKDString("转入科目第%d行",
                            "AmortGenVchOperateService_4", "fi-gl-opplugin", new Object[0]), i + 1));

            try {
                // An account with no version valid in the current period is reported against the
                // scheme, and that row is skipped without stopping the other rows.
                destAccountId = getVersionAccount(destAccountId, accountMap);
            } catch (Exception e) {
                toOperateErrorInfo(schemeDyn, e.getMessage());
                continue;
            }

            DynamicObject currencyDyn = destAccount.getDynamicObject("destcurrency");
            // 币别精度
            int amtPrecision = currencyDyn.getInt("amtprecision");
            long currencyId = destAccount.getLong("destcurrency_id");
            // 核算行标识
            String rowIdVal = destAccount.getString(DESTROWID);
            // 辅助核算id
            Set<Long> hgIds = rowToHgMap.get(rowIdVal);
            // 获取末级入款科目
            Set<Long> leafAcctId = new HashSet<>(16);
            Set<Long> acctId = new HashSet<>(1);
            Set<String> acctNumbers = new HashSet<>(1);
            acctNumbers.add(destAccountNumber);
            acctId.add(destAccountId);
            // 从科目表查找下级末级科目
            getLeafAccountIds(acctNumbers, leafAcctId, schemeDyn.getLong("org.id"), vchAmortScheme.getAccountTableId());
            // 判断能否查出下级科目
            leafAcctId.addAll(getLeafAcct(acctId));
            // 科目个数
            BigDecimal acctCount = BigDecimal.valueOf(leafAcctId.size());
            // 核算个数
            BigDecimal hgCount =
                    (hgIds != null && !hgIds.isEmpty()) ? new BigDecimal(hgIds.size()) : BigDecimal.ONE;

            // 实际分录个数
            BigDecimal count = acctCount.multiply(hgCount);
            // Each dest row is spread evenly over leaf accounts × assist combinations, with no
            // combinations counting as 1. Example: 2 leaf accounts and 3 combinations give 6
            // lines, each taking one sixth.
            BigDecimal origAmt;
            BigDecimal locAmt;

            // 自定义摊销非本位币时候，转入科目算法=转入分配率* 本期摊销*折算比率
            if (AmortStyle.isCustome(amortStyle)) {
                // For custom schemes the dest amount is the current-period custom amount times the
                // row's destratio percentage, rounded to two decimals. Example: 1000 × 30 / 100 =
                // 300.00, and the local amount is that times the rate.
                DynamicObjectCollection dynCustomColl = schemeDyn.getDynamicObjectCollection("custompolicies");
                long curPeriodId = amortInfo.getCurPeriodId();
                // 当期期间的自定义摊销金额
                DynamicObject dynColl = dynCustomColl.stream().filter(v -> v.getLong("cperiod_id") == curPeriodId)
                        .findFirst().get();
                // 本期摊销金额
                BigDecimal camount = dynColl.getBigDecimal("camount");
                // 分摊比例(转入行)
                origAmt = camount.multiply(destAccount.getBigDecimal("destratio")).divide(new BigDecimal("100"), 2,
                        RoundingMode.HALF_UP);
                BigDecimal newRate = rate;
                if (null == newRate) {
                    ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(currencyId, baseCurrencyId,
                            exrateTableId, new Date());
                    newRate = baseCurrencyId == currencyId ? BigDecimal.ONE : exchangeRate.getDirectRate();
                }
                locAmt = origAmt.multiply(newRate);
            } else {
                // For other schemes the row's stored original and local amounts are used as they
                // are.
                origAmt = destAccount.getBigDecimal(DESTAMOUNT);
                locAmt = destAccount.getBigDecimal(DESTLOCAL);
            }
            // A row with a zero original amount produces no lines and adds nothing to
            // destCountAmount.
            if (BigDecimal.ZERO.compareTo(origAmt) == 0) {
                continue;

            }

            RateType rateType = RateServiceHelper.getRateType(
                    destAccount.getDynamicObject(DESTCURRENCY).getLong("id"), amortInfo.getBaseCurrencyId(),
                    amortInfo.getCurPeriodEndDate());
            // The rate implied by the row's original and local amounts, kept to four decimals.
            // Only lines without assist accounting use it; the assist branch uses the scheme rate.
            BigDecimal calculateRate = rateType.getRateCalculator().calRate(origAmt, locAmt, 4);

            // leafIndex and leafHgIndex detect the very last line of the last row, which is the
            // only line that takes the remainder.
            int leafIndex = 0;
            int leafCountIndex = leafAcctId.size() - 1;
            for (Long leafAcct : leafAcctId) {
                if (hgIds != null && !hgIds.isEmpty()) {
                    int leafHgIndex = 0;
                    int leafHgCount = hgIds.size() - 1;
                    for (Long hgId : hgIds) {
                        entry = newVoucher.createNewEntry();
                        entry.setAssgrp(hgId);
                        entry.setDesc(schemeDyn.getString("amortabstract"));
                        entry.setCurency(currencyId);
                        // The original amount per line is rounded to the row currency's precision,
                        // HALF_UP. The original-currency lines are therefore not balanced to the
                        // row total.
                        BigDecimal ori = origAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);

                        BigDecimal local;
                        // For non-custom schemes, the last line of the last dest row takes the
                        // dest period total minus the local amounts already posted. Example: 100
                        // over three lines gives 33.33, 33.33, 33.34. Custom schemes keep the even
                        // split.
                        if (i == maxIndex && leafIndex == leafCountIndex && leafHgIndex == leafHgCount
                                && !AmortStyle.isCustome(amortStyle)) {
                            // 甩尾处理
                            local = destPeriodAmortAmountval.subtract(destCountAmount)
                                    .setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                        } else {
                            local = locAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);
                            destCountAmount = destCountAmount.add(local);
                        }
                        // 折算汇率
                        entry.setLocRate(rate);
                        entry.setAccount(leafAcct);
                        setEntryByDirction(entry, ori, local, destDc);
                        leafHgIndex++;

                    }

                } else {
                    // Without assist accounting, each leaf account gets one line with a null
                    // assist group, and count equals the number of leaf accounts.
                    entry = newVoucher.createNewEntry();
                    entry.setAssgrp(null);
                    entry.setDesc(schemeDyn.getString("amortabstract"));

                    entry.setCurency(currencyId);
                    BigDecimal ori = origAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);

                    BigDecimal local;
                    if (i == maxIndex && leafIndex == leafCountIndex && !AmortStyle.isCustome(amortStyle)) {
                        // 甩尾处理
                        local = destPeriodAmortAmountval.subtract(destCountAmount).setScale(amtPrecision,
                                BigDecimal.ROUND_HALF_UP);
                    } else {
                        local = locAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);
                        destCountAmount = destCountAmount.add(local);
                    }

                    entry.setLocRate(calculateRate);

                    entry.setAccount(leafAcct);
                    setEntryByDirction(entry, ori, local, destDc);
                    // The leaf account is labelled with the dest row number and the configured
                    // account number, so a line on a sub-account can still be traced to its scheme
                    // row.
                    ThreadCache.put(leafAcct,
                            String.format(ResManager.loadKDString("“转入科目”中第%d行：%s",
                                    "AmortGenVchOperateService_6", "fi-gl-opplugin", new Object[0]), i + 1,
                                    destAccountNumber));
                }
                leafIndex++;
            }
        }

        // 摊销总额
        BigDecimal totalAmountVal = schemeDyn.getBigDecimal(TOTALAMOUNT);
        // 待摊科目分录数
        int targetEntryCount = targetAccountsCols.size();
        // 序列索引
        maxIndex = targetEntryCount - 1;
        // 自定义摊销总额相关金额计算
        if (AmortStyle.isCustome(amortStyle)) {
            // For custom schemes the total is the sum of the target rows' planned amounts rather
            // than the stored totalamount. The target-side ratios below therefore add up to the
            // custom period amount.
            totalAmountVal = targetAccountsCols.stream().map(v -> v.getBigDecimal(TARGETAMOUNT))
                    .reduce(BigDecimal::add).get();
        }
        // 用于累计分摊位本位币的贷方金额
        BigDecimal targetCountAmount = BigDecimal.ZERO;

        // Target accounts are loaded in their own batch, because dest and target rows may
        // reference different accounts.
        accountIds = new ArrayList<>(targetAccountsCols.size() * 2);

        for (DynamicObject targetRow : targetAccountsCols) {
            accountIds.add(targetRow.getLong("targetaccount_id"));
        }
        accountMap = getAccountMap(accountIds);

        // 待摊科目生成分录
        for (int i = 0; i < targetEntryCount; i++) {
            DynamicObject targetRow = targetAccountsCols.get(i);
            long targetaccountId = targetRow.getLong("targetaccount_id");
            String targetAccountNumber = targetRow.getString("targetaccount.number");
            // Same labelling as on the dest side, using the target row number.
            ThreadCache.put(targetaccountId,
                    String.format(ResManager.loadKDString("待摊科目第%d行",
                            "AmortGenVchOperateService_3", "fi-gl-opplugin", new Object[0]), i + 1));

            try {
                targetaccountId = getVersionAccount(targetaccountId, accountMap);
            } catch (Exception e) {
                toOperateErrorInfo(schemeDyn, e.getMessage());
                continue;
            }

            // 币别精度
            DynamicObject currencyDyn = targetRow.getDynamicObject("targetcurrency");
            int amtPrecision = currencyDyn.getInt("amtprecision");
            long currencyId = targetRow.getLong("targetcurrency_id");

            // 核算行标识
            String rowIdVal = targetRow.getString(TARGETROWID);
            // 辅助核算id
            Set<Long> hgIds = rowToHgMap.get(rowIdVal);

            BigDecimal targetOrigAmt = targetRow.getBigDecimal(TARGETAMOUNT);
            BigDecimal targetLocAmt = targetRow.getBigDecimal(TARGETLOCAL);

            // Target rows are skipped on a zero local amount, whereas dest rows are skipped on a
            // zero original amount.
            if (BigDecimal.ZERO.compareTo(targetLocAmt) == 0) {
                continue;
            }

            // 获取末级的待摊科目
            Set<Long> leafAcctId = new HashSet<>(16);
            Set<Long> acctId = new HashSet<>(1);
            Set<String> acctNumbers = new HashSet<>(1);
            acctNumbers.add(targetAccountNumber);
            acctId.add(targetaccountId);
            // 从科目表查找下级末级科目
            getLeafAccountIds(acctNumbers, leafAcctId, schemeDyn.getLong("org.id"), vchAmortScheme.getAccountTableId());
            // 判断能否查出下级科目
            leafAcctId.addAll(getLeafAcct(acctId));
            BigDecimal planPeriod = schemeDyn.getBigDecimal("planperiod");
            // 非自定义摊销期间金额
            BigDecimal origAmt;

            // A plan of exactly one remaining period takes the planned amount minus what earlier
            // amortization vouchers of this scheme already posted to the account. This clears any
            // residue.
            if (planPeriod.compareTo(BigDecimal.ONE) == 0) {
                // 如果只有一期，每个分录放预期摊销-累计摊销发生额
                BigDecimal amount = getAccountTotalAmount(targetAccountNumber, (Long) schemeDyn.getPkValue());

                origAmt = targetOrigAmt.subtract(amount);
            } else {
                // 计算分摊比例
                if (AmortStyle.isCustome(amortStyle)) {
                    // 当期期间的自定义摊销金额
                    origAmt = currentPeriodAmount.multiply(targetOrigAmt).divide(totalAmountVal, amtPrecision,
                            RoundingMode.HALF_UP);
                } else {
                    // Otherwise the row takes its share of the period amount in proportion to its
                    // planned amount. Example: a row of 600 in a 1200 total with a period amount
                    // of 100 gets 50.
                    origAmt = targetOrigAmt.multiply(periodAmortAmountval).divide(totalAmountVal, amtPrecision,
                            RoundingMode.HALF_UP);
                }
            }

            RateType rateType = RateServiceHelper
                    .getRateType(targetRow.getDynamicObject(TARGETCURRENCY).getLong("id"), baseCurrencyId,
                            amortInfo.getCurPeriodEndDate());
            // The rate implied by the row's planned original and local amounts, at four decimals.
            // It converts each line's original amount into local currency.
            BigDecimal schemeToLocRate = rateType.getRateCalculator().calRate(targetOrigAmt, targetLocAmt, 4);

            // 科目个数
            BigDecimal acctCount = BigDecimal.valueOf(leafAcctId.size());
            // 核算个数
            BigDecimal hgCount =
                    (hgIds != null && !hgIds.isEmpty()) ? new BigDecimal(hgIds.size()) : BigDecimal.ONE;
            // 实际分录个数
            BigDecimal count = acctCount.multiply(hgCount);

            // 序列索引
            int leafIndex = 0;

            int leafCountIndex = leafAcctId.size() - 1;
            for (Long leafAcct : leafAcctId) {
                // 核算项目不为空下，本币金额和原币需要根据 末级待摊科目个数 * 核算项目个数
                if (hgIds != null && !hgIds.isEmpty()) {
                    int leafHgIndex = 0;
                    int leafHgCount = hgIds.size() - 1;
                    // 原币金额均分
                    BigDecimal aveOrigAmt = origAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);
                    // With assist accounting the original amount is averaged over leaf accounts ×
                    // combinations. Custom schemes, however, put the unsplit row amount on every
                    // line.
                    for (Long hgId : hgIds) {
                        entry = newVoucher.createNewEntry();
                        entry.setAssgrp(hgId);
                        entry.setDesc(schemeDyn.getString("amortabstract"));
                        entry.setAccount(leafAcct);
                        entry.setCurency(currencyId);
                        // 自定义摊销，原币是总额
                        BigDecimal ori;
                        if (AmortStyle.isCustome(amortStyle)) {
                            ori = origAmt;
                        } else {
                            ori = aveOrigAmt;
                        }
                        BigDecimal local;
                        // 非自定义摊销
                        if (i == maxIndex && leafIndex == leafCountIndex && leafHgCount == leafHgIndex
                                && !AmortStyle.isCustome(amortStyle)) {
                            // 甩尾处理
                            local = periodAmortAmountval.subtract(targetCountAmount).setScale(amtPrecision,
                                    BigDecimal.ROUND_HALF_UP);

                        } else {
                            // Non-final lines are converted from the averaged original amount and
                            // rounded to the base currency's precision. Each result is accumulated
                            // so the final line can close the gap to periodAmortAmountval.
                            local = aveOrigAmt.multiply(schemeToLocRate).setScale(localPrecesion,
                                    BigDecimal.ROUND_HALF_UP);
                            targetCountAmount = targetCountAmount.add(local);
                        }
                        // 折算汇率
                        entry.setLocRate(schemeToLocRate);
                        setEntryByDirction(entry, ori, local, targetDc);
                        leafHgIndex++;

                    }
                    leafIndex++;

                } else {

                    // Without assist accounting, each leaf account gets one line, and its local
                    // amount is the line's original amount times the rate, left unrounded.
                    entry = newVoucher.createNewEntry();
                    entry.setAssgrp(null);
                    entry.setDesc(schemeDyn.getString("amortabstract"));
                    entry.setAccount(leafAcct);
                    entry.setCurency(currencyId);
                    // 自定义摊销，原币是总额
                    BigDecimal ori;
                    if (AmortStyle.isCustome(amortStyle)) {
                        ori = origAmt;
                    } else {
                        // Custom schemes keep the full row amount per line, while other schemes
                        // divide it by the number of leaf accounts.
                        ori = origAmt.divide(count, amtPrecision, BigDecimal.ROUND_HALF_UP);
                    }
                    BigDecimal local;
                    // 非自定义摊销
                    if (i == maxIndex && leafIndex == leafCountIndex && !AmortStyle.isCustome(amortStyle)) {
                        // 甩尾处理
                        local = periodAmortAmountval.subtract(targetCountAmount).setScale(amtPrecision,
                                BigDecimal.ROUND_HALF_UP);

                    } else {
                        local = ori.multiply(schemeToLocRate);
                        targetCountAmount = targetCountAmount.add(local);
                    }

                    entry.setLocRate(schemeToLocRate);

                    setEntryByDirction(entry, ori, local, targetDc);
                    leafIndex++;
                }
                ThreadCache.put(leafAcct,
                        String.format(ResManager.loadKDString("“待摊科目”中第%d行：%s",
                                "AmortGenVchOperateService_5", "fi-gl-opplugin", new Object[0]), i + 1,
                                targetAccountNumber));
            }
        }
        // Called after all lines exist, as constructVoucherHead does after the header is set.
        newVoucher.loadRefence();
        return newVoucher;
    }

    /**
     * 解析表达式到核算项目id
     * @return
     */
    private Map<String, Set<Long>> parseExpToAssgrpId() {
        // Collects the row ids of target and dest rows that name an assist-accounting setting. It
        // then loads the matching gl_finalprocess_assgrp records for the scheme's org and maps
        // each record's row id to its assist ids.
        Map<String, Set<Long>> rowToHgMap = new HashMap<>(16);
        DynamicObject amortDyn = amortInfo.getDataEntity();
        long orgId = amortDyn.getLong("org_id");

        String[] entrys = new String[] {TARGETENTRY, DESTENTRY};
        List<String> rowIdList = new ArrayList<>();
        for (String entryKey : entrys) {
            DynamicObjectCollection coll = amortDyn.getDynamicObjectCollection(entryKey);

            // Both entry collections share this loop, so the row-id and assist-field keys are
            // switched to match the collection being read.
            String rowKey = TARGETENTRY.equals(entryKey) ? TARGETROWID : DESTROWID;
            String comboKey = TARGETENTRY.equals(entryKey) ? TARGETASSGRP : DESTASSGRP;
            for (DynamicObject row : coll) {
                // Rows with a blank assist value are left out, so genVoucher finds no key for them
                // and creates one line per leaf account.
                String assgrpTypeVal = row.getString(comboKey);
                //@formatter:off
                // 引用的是辅助核算
                if (!StringUtils.isBlank(assgrpTypeVal)) {
                    String assgrpRowVal = row.getString(rowKey);
                    rowIdList.add(assgrpRowVal);
                }
                //@formatter:on
            }
        }

        // Records are filtered by the scheme's org and by the collected row ids, and read through
        // the cache.
        QFilter forgid = new QFilter("org.id", "=", orgId);
        QFilter fassgrpRow = new QFilter("assgrprow", "in", rowIdList);
        Map<Object, DynamicObject> assgrpExps = BusinessDataServiceHelper
                .loadFromCache(amortAssgrpEntityName, new QFilter[] {forgid, fassgrpRow});

        for (DynamicObject assgrpExp : assgrpExps.values()) {
            //@formatter:off
            FinalProcessAssgrp value = FinalProcessAssgrp.create(assgrpExp.getDynamicObjectCollection("entryentity"));
            // A record for which FinalProcessAssgrp.create returns null adds no key, and its row
            // falls back to lines without assist accounting.
            if (value != null) {
                rowToHgMap.put(assgrpExp.getString("assgrprow"), value.getHgIds());
            }
            //@formatter:on
        }
        return rowToHgMap;
    }

    /**
     * 根据方向设置借方、贷方
     * @param entry
     * @param ori
     * @param local
     * @param dirction
     */
    private void setEntryByDirction(VoucherEntryInfo entry, BigDecimal ori, BigDecimal local, String dirction) {
        // Only "-1" posts to credit. Any other value, including null, posts to debit, and the
        // direction value is stored on the line as given.
        if ("-1".equals(dirction)) {
            entry.setCreOri(ori);
            entry.setCreLoc(local);
        } else {
            entry.setDebOri(ori);
            entry.setDebLoc(local);
        }
        entry.setEntryDC(dirction);
    }

    @Override
    public void initPropsToPrepare() {
        // Adds the amortization-style property to the base class's prepared properties, because
        // getCurAmortAmount, getCurAmortPeriod and genVoucher read amortstyle from the scheme.
        super.initPropsToPrepare();
        super.propToPrepare.add(VchAmortConstant.Entity_Amort_Style);
    }

    @Override
    public String getEndingProcessType() {
        // An empty VchAmortScheme is created only to read its ending-process type, so no scheme
        // data is involved.
        return new VchAmortScheme().getEndingProcessType();
    }

    /**
     * Resolves the account version valid in the current period for the scheme's org and book type,
     * and returns its id. Callers catch any exception and skip the row.
     */
    private Long getVersionAccount(Long accountId, Map<Long, DynamicObject> accountMap) {
        return getAccountOnCurPeriod(accountMap.get(accountId), vchAmortScheme.getOrgId(),
                vchAmortScheme.getAccountBookInfo().getBookTypeId(), vchAmortScheme.getCurPeriodDyn()).getLong("id");
    }

    /**
     * Walks the account tree level by level by parent number, adding leaf ids to leafs and
     * recursing on the numbers of non-leaf children. The given accounts themselves are never
     * added, and the recursion stops at a level with no non-leaf child.
     */
    private void getLeafAccountIds(Set<String> acctNumbers, Set<Long> leafs, long orgId, Long accountTableId) {
        List<QFilter> filters = new ArrayList<>(10);

        // Only enabled children are considered, so a disabled branch contributes no leaf accounts.
        filters.add(new QFilter("parent.number", "in", acctNumbers));
        filters.add(new QFilter("enable", "=", "1"));

        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", "=", vchAmortScheme.getCurPeriodId()).toArray());
        // If the current period cannot be loaded, accounts are matched on the end date from
        // GLUtil.getEndDate() instead of on validity at a period end.
        if (null == periodDO) {
            filters.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
        } else {
            // Keeps the account versions valid at the period end date: started on or before it and
            // ending strictly after it.
            filters.add(new QFilter("startdate", "<=", periodDO.getDate("enddate")));
            filters.add(new QFilter("enddate", ">", periodDO.getDate("enddate")));
        }

        // The DataSet is closed by try-with-resources before the recursive call runs, so each
        // level holds at most one open set.
        try (DataSet ds = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id,number,isleaf", filters);) {
            Set<String> unLeafAcctNumbers = new HashSet<>(16);
            for (Row row : ds) {
                long acctId = row.getLong("id");
                String acctNumber = row.getString("number");
                if (row.getBoolean("isleaf")) {
                    leafs.add(acctId);
                } else {
                    unLeafAcctNumbers.add(acctNumber);
                }
            }
            if (unLeafAcctNumbers.size() > 0) {
                getLeafAccountIds(unLeafAcctNumbers, leafs, orgId, accountTableId);
            }
        }

    }

    //@formatter:off
    /**
     * 查找科目在摊销期间生成凭证的发生额，自定义摊销期间放一起查
     * 根据摊销和摊销关联表的多条数据，查找生成的凭证放入一个集合，然后查找凭证的发生额
     * @param acctNumber
     * @param schmeId
     * @return
     */
    //@formatter:on
    private BigDecimal getAccountTotalAmount(String acctNumber, Long schmeId) {
        // Sums original amounts that earlier amortization vouchers of this scheme posted to
        // accounts whose number starts with acctNumber. Returns zero when no related voucher
        // exists.
        BigDecimal amount = BigDecimal.ZERO;
        // Only relations of the amortization type whose source is this scheme count, so vouchers
        // from other schemes or processes are excluded.
        QFilter qFilter = new QFilter("srcentity", "=", schmeId);
        qFilter.and("type", "=", VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue());
        // 凭证id集合
        Set<Long> voucherIds = new HashSet<>(16);
        try (DataSet relationDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "gl_voucherrelation", String.join(",", "targentity", "srcentity", "period"),
                qFilter.toArray(), null);) {
            for (Row row : relationDataSet) {
                voucherIds.add(row.getLong("targentity"));
            }

        }

        if (!CollectionUtils.isEmpty(voucherIds)) {
            QFilter vchQFilter = new QFilter("id", "in", voucherIds);
            // A prefix match on the account number, so lines on sub-accounts count as well.
            // Example: "1801" also matches "180101".
            vchQFilter.and("entries.account.number", "like", acctNumber + "%");
            try (DataSet voucherSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                    "entries.account,entries.debitori debitori,entries.creditori creditori",
                    vchQFilter.toArray(), null);) {
                for (Row row : voucherSet) {
                    // 原币借方发生额
                    BigDecimal debitori = row.getBigDecimal("debitori");
                    BigDecimal creditori = row.getBigDecimal("creditori");
                    // Each line adds whichever side is non-zero: credit when debit is zero,
                    // otherwise debit. Both directions therefore add to the same positive total.
                    if (debitori.compareTo(BigDecimal.ZERO) == 0) {
                        amount = amount.add(creditori);
                    } else {
                        amount = amount.add(debitori);
                    }
                }

            }
        }

        return amount;
    }

    /**
     * 摊销金额拆分
     *
     * @param voucherInfo 凭证
     */
    private void fireAmountAllocate(VoucherInfo voucherInfo) {
        // Looks up extensions of the IAmountAllocate point and lets them process the built
        // voucher's lines. Nothing happens when amortInfo has no target detail table.
        PluginProxy<IAmountAllocate> pluginProxy = PluginProxy.create(null, IAmountAllocate.class,
                "kd.sdk.fi.gl.extpoint.amort.IAmountAllocate.dealVoucher", null);
        pluginProxy.callReplace(plugin -> {
                    if (null == amortInfo.getTargetDetailInfoTable()) {
                        return null;
                    }
                    // References are loaded again before conversion, because the lines were added
                    // after the header's own load.
                    voucherInfo.loadRefence();
                    int targetEntrySize = amortInfo.getTargetDetailInfoTable().size();
                    DynamicObjectCollection entries = voucherInfo.toDynamicObject().getDynamicObjectCollection("entries");
                    // The first N lines, N being the size of the target detail table, are treated
                    // as the target side. They are taken from a cloned collection, so that list is
                    // separate from the converted collection. The voucher must have at least N
                    // lines, or subList throws.
                    List<DynamicObject> targetEntries = ((DynamicObjectCollection) entries.clone()).subList(0, targetEntrySize);
                    // The remaining lines are the dest side. This list is a view of the converted
                    // collection itself, not of the clone.
                    List<DynamicObject> destEntries = entries.subList(targetEntrySize, entries.size());
                    // The extension receives a clone of the scheme entity rather than amortInfo's
                    // own object.
                    plugin.dealDestEntries(destEntries, targetEntries,
                            (DynamicObject) new CloneUtils(false, false).clone(amortInfo.getDataEntity()));
                    return null;
                }
        );
    }

}
