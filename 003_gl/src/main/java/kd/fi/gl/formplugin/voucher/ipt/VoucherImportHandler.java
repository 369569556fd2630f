/*
 * Prepares and checks voucher rows being imported, where each voucher is a map of source data.
 * initImportData works through a batch in three passes. First it resolves head data (org, book
 * type, book, period, account table) from the shared VoucherImportContext and gathers account and
 * main cash-flow item numbers. Then it loads those numbers once per distinct key, attaches them to
 * the entries and fills in entry defaults. Last it converts flex values and marks each voucher as
 * initialized. beforeImportData checks one voucher, initializing it first if needed, and returns
 * localized error messages. afterImportData fills in the source fields that were left blank.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.enums.voucher.VoucherExpireDateOption;
import kd.fi.gl.formplugin.voucher.VoucherEditArgHelper;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.impl.FlexValueConverter;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.DateUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherImportHandler {

    private static final Log LOG = LogFactory.getLog(VoucherImportHandler.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    public static final String FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**
     * 是否启用银行账号编码导入凭证（允许银行账号是number或主键）
     **/
    public final Boolean isEnableAccountBankNumberToId;

    /**
     * The bill parameter is read once, when the handler is built, and logged. The field is final,
     * so a handler never sees later changes to the parameter.
     */
    public VoucherImportHandler() {
        this.isEnableAccountBankNumberToId =
                BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.import.accountBankTransId.enable", true);
        LOG.info("voucher_import account bank trans id enable:" + this.isEnableAccountBankNumberToId);
    }

    /**
     * 导入后补充来源类型、来源单据类型、来源系统的默认值
     */
    public void afterImportData(ImportDataEventArgs e, IDataModel voucherEditModel) {
        // Runs before the blank checks, so a voucher whose entity was not loaded from the database
        // always ends with source type "8". Only a loaded voucher with a blank source type falls
        // through to "0".
        if (!voucherEditModel.getDataEntity().getDataEntityState().getFromDatabase()) {
            voucherEditModel.setValue("sourcetype", "8");
        }
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcetype"))) {
            voucherEditModel.setValue("sourcetype", "0");
        }
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcebilltype"))) {
            voucherEditModel.setValue("sourcebilltype", "gl_voucher");
        }
        if (StringUtils.isBlank(voucherEditModel.getValue("sourcesys"))) {
            voucherEditModel.setValue("sourcesys", "83bfebc8000017ac");
        }
    }

    /**
     * 校验导入的单张凭证数据，返回错误信息列表
     **/
    public List<String> beforeImportData(BeforeImportDataEventArgs e) {
        List<String> errorMsgList = new ArrayList<>(10);

        // Checks one voucher. Head errors are collected together, then period errors, then entry
        // errors, and each later stage runs only if the earlier ones found nothing.
        Map<String, Object> sourceData = e.getSourceData();
        VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceData);

        // 未初始化的数据先执行初始化
        if (Boolean.FALSE.equals(voucherImportInfo.isInited())) {
            // The wrapper is rebuilt from the same map after initialization so that it reads the
            // values initImportData resolved. The old wrapper would still show the uninitialized
            // state.
            initImportData(Collections.singletonList(sourceData));
            voucherImportInfo = new VoucherImportInfo(sourceData);
        }
        // A zero id means the lookup in initHeadInfo fell back to its 0L default. The org, book
        // type and book checks all run before the early return, so a user sees all three problems
        // at once.
        long orgId = voucherImportInfo.getOrgId();
        // 错误原因1：与凭证头信息相关的：组织、账簿类型、期间、记账日期
        if (orgId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的组织，或者该组织没有凭证的查看权限。",
                    "VoucherImportHandler_0", FI_GL_FORMPLUGIN, new Object[0]),
                    voucherImportInfo.getOrgNumber()));
        }

        long bookTypeId = voucherImportInfo.getBookTypeId();
        if (bookTypeId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的账簿类型。",
                    "VoucherImportHandler_1", FI_GL_FORMPLUGIN, new Object[0]),
                    voucherImportInfo.getBookTypeNumber()));
        }

        long bookId = voucherImportInfo.getBookId();
        if (bookId == 0L) {
            errorMsgList.add(String.format(ResManager
                    .loadKDString("找不到组织：%1$s,账簿类型：%2$s对应的实体账簿，请前往基础资料维护账簿。",
                            "VoucherImportHandler_2", FI_GL_FORMPLUGIN, new Object[0]),
                    voucherImportInfo.getOrgNumber(), voucherImportInfo.getBookTypeNumber()));
        }

        // The period was resolved against the org and book type, so checking it after a head
        // failure would only add misleading errors.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }

        VoucherImportPeriodInfo periodInfo = voucherImportInfo.getPeriodInfo();
        // Both a null period and a period with id 0 give the same message. A null period can come
        // from a failed date match or from a closed period being rejected in initHeadInfo.
        if (null == periodInfo) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。",
                    "VoucherImportHandler_3", FI_GL_FORMPLUGIN, new Object[0]));
        } else if (periodInfo.getId() == 0L) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。",
                    "VoucherImportHandler_3", FI_GL_FORMPLUGIN, new Object[0]));
        } else {
            Date bookedDate = voucherImportInfo.getBookedDate();
            if (null == bookedDate) {
                errorMsgList.add(ResManager.loadKDString("记账日期未填写。",
                        "VoucherImportHandler_4", FI_GL_FORMPLUGIN, new Object[0]));
            } else {
                Date beginDate = periodInfo.getBeginDate();
                Date endDate = periodInfo.getEndDate();
                // Both ends of the range are inclusive, and the check is skipped if either bound
                // is missing. For a period from 1 to 31 March, a booked date of 31 March passes
                // and 1 April fails.
                if (beginDate != null && endDate != null
                        && (bookedDate.compareTo(beginDate) < 0 || bookedDate.compareTo(endDate) > 0)) {
                    errorMsgList.add(ResManager.loadKDString("记账日期不在期间的范围内。",
                            "VoucherImportHandler_5", FI_GL_FORMPLUGIN, new Object[0]));
                }
            }
        }

        // 错误原因2：与分录行数据相关的：科目、主表项目、核算维度
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }

        // Org-level parameter that turns on the required-dimension check below. It defaults to
        // false.
        boolean checkAssistMustInput =
                SystemParamHelper.getBooleanParam("checkassgrpinput", orgId, Boolean.FALSE);
        VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
        // The row number in messages starts at 1 and advances for every entry, whether or not that
        // row has errors.
        int index = 1;
        for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {
            long accountId = entryInfo.getAccountId();
            if (accountId == 0L) {
                errorMsgList.add(String.format(ResManager
                        .loadKDString("第%1$d行根据科目编码：%2$s找不到可以使用的明细科目，或者该科目不支持手工录入。",
                                "VoucherImportHandler_6", FI_GL_FORMPLUGIN, new Object[0]),
                        index, entryInfo.getAccountNumber()));
            }

            // An error is reported only when a number was given but could not be resolved. A blank
            // number with id 0 counts as "not filled" and is allowed.
            if (entryInfo.getMainCFItemId() == 0L && StringUtils.isNotBlank(entryInfo.getMainCFItemNumber())) {
                errorMsgList.add(String.format(ResManager.loadKDString(
                        "第%1$d行根据主表项目编码“%2$s”找不到可以使用的明细主表项目。",
                        "VoucherImportHandler_10", FI_GL_FORMPLUGIN, new Object[0]),
                        index, entryInfo.getMainCFItemNumber()));
            }

            // 无匹配核算维度类型的维度
            List<String> notFoundFlexKeys = entryInfo.getAssgrp().getNotFoundFlexKeys();
            if (!notFoundFlexKeys.isEmpty()) {
                errorMsgList.add(String.format(ResManager.loadKDString("第%1$s行核算维度“%2$s”，无匹配的核算维度类型。",
                        "VoucherImportHandler_8", FI_GL_FORMPLUGIN, new Object[0]),
                        index, String.join("、", notFoundFlexKeys)));

            }

            // Dimension values for this row's account. A value that is a map holding a Long id of
            // 0 means the given number matched no usable record.
            Map<String, Object> assgrpInfo = entryInfo.getAssgrp().getFlexFieldValueMap(entryInfo.getAccountInfo());

            for (Map.Entry<String, Object> entry : assgrpInfo.entrySet()) {
                Object v = entry.getValue();
                if (v instanceof Map) {
                    Map<String, Object> valMap = (Map<String, Object>)v;
                    Object id = valMap.get("id");
                    // Only a Long id equal to 0 counts as not found. Values of any other type, and
                    // non-map values, are not checked here.
                    if (id instanceof Long && ((Long)id == 0L)) {
                        errorMsgList.add(String.format(ResManager.loadKDString(
                                "第%1$s行%2$s根据编码%3$s找不到可以使用的值，请检查数据状态是否可用。",
                                "VoucherImportHandler_9", FI_GL_FORMPLUGIN, new Object[0]),
                                index, FlexUtils.getFlexPropertyLocalName(FlexUtils.getFlexProperty(entry.getKey())),
                                valMap.get("number")));
                    }
                }
            }
            // 核算维度必录项校验
            if (checkAssistMustInput) {
                // The required flags come from the account's check-item rows gathered in
                // getAccountInfoMap. A field missing from assgrpInfo counts as not filled, because
                // only null is tested.
                Map<String, Boolean> flexMustInputMap = entryInfo.getAccountInfo().getFlexMustInputMap();
                for (Map.Entry<String, Boolean> flexMustInput : flexMustInputMap.entrySet()) {
                    String flexField = flexMustInput.getKey();
                    boolean mustInput = flexMustInput.getValue();
                    if (mustInput) {
                        Object assgrpValue = assgrpInfo.get(flexField);
                        if (null == assgrpValue) {
                            // If no flex property can be found, the raw field key is used in the
                            // message instead of the local name.
                            FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
                            errorMsgList.add(String.format(
                                    ResManager.loadKDString("第%1$d行核算维度%2$s为必录项。",
                                            "VoucherImportHandler_7", FI_GL_FORMPLUGIN, new Object[0]),
                                    index,
                                    flexProperty == null ? flexField : FlexUtils.getFlexPropertyLocalName(flexProperty)));
                        }
                    }
                }
            }

            index++;
        }

        return errorMsgList;
    }

    /**
     * Works in batches so that accounts, cash-flow items and linked descriptive dimensions are
     * each queried once per distinct key rather than once per voucher. Returns the source map list
     * of the batch.
     */
    public List<Map<String, Object>> initImportData(List<Map<String, Object>> sourceDataList) {
        VoucherImportDataCollection vouchers = new VoucherImportDataCollection(sourceDataList);
        // Must run before initHeadInfo, which reads the context through
        // VoucherImportContext.get(). init fills the lookup maps for org, book type, book, period
        // and open periods.
        VoucherImportContext ctx = VoucherImportContext.getOrCreate();
        ctx.init(vouchers);

        // The org count is only a sizing hint. The real keys are org-table-period triples.
        Map<String, Set<String>> accountNumberMap = new HashMap<>(ctx.getOrgNumberIdMap().size());
        Multimap<String, String> mainCFItemNumberMap = HashMultimap.create();

        for (VoucherImportInfo voucher : vouchers) {
            // Head data must be resolved first, because the keys below use the org, account table
            // and period ids it sets.
            initHeadInfo(voucher);
            long orgId = voucher.getOrgId();

            // For example, org 100, table 200 and period 300 give "100-200-300". Vouchers that
            // share a triple share one account query.
            String accountInfoMapKey =
                    getAccountInfoMapKey(voucher.getOrgId(), voucher.getAccountTableId(), voucher.getPeriodId());

            // HashMultimap removes duplicate item numbers under the same org-period key across
            // vouchers.
            mainCFItemNumberMap.putAll(getMainCFItemInfoMapKey(orgId, voucher.getPeriodId()),
                    voucher.getVoucherImportEntryInfoCollection().getMainCFItemNumberSet());

            // 归集每行分录的科目编码，用于统一查询
            accountNumberMap.compute(accountInfoMapKey, (k, v) -> {
                // The first voucher with a key creates its set, and later vouchers with the same
                // key add their numbers to it.
                if (null == v) {
                    v = new HashSet<>(voucher.getVoucherImportEntryInfoCollection().getAccountNumberSet().size());
                }
                v.addAll(voucher.getVoucherImportEntryInfoCollection().getAccountNumberSet());
                return v;
            });
        }

        // 查询科目信息
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap =
                getAccountInfoMap(accountNumberMap, ctx.getPeriodIdEndDateMap());

        // 获取现金流量主表项目
        Map<String, Map<String, CashFlowItemVO>> mainCFItemInfoMap =
                getMainCFItemInfoMap(mainCFItemNumberMap);

        // Result is org id, then account id, then descriptive-dimension id, for every account
        // found above.
        Map<Long, Map<Long, Long>> descFlexesInfos = getDescFlexesInfos(accountInfoMap);

        FlexValueConverter flexValueConverter = new FlexValueConverter();

        for (VoucherImportInfo voucher : vouchers) {
            String accountInfoMapKey =
                    getAccountInfoMapKey(voucher.getOrgId(), voucher.getAccountTableId(), voucher.getPeriodId());
            // May be null when getAccountInfoMap skipped this key, for example when the org, table
            // or period did not resolve.
            Map<String, VoucherImportAccountInfo> accountNumberInfoMap = accountInfoMap.get(accountInfoMapKey);

            Map<String, CashFlowItemVO> curMainCFItemInfoMap = mainCFItemInfoMap.get(
                    getMainCFItemInfoMapKey(voucher.getOrgId(), voucher.getPeriodId()));

            VoucherImportEntryInfoCollection entries = voucher.getVoucherImportEntryInfoCollection();
            // Account info has to be attached before initEntryInfo, which reads isAccheck from it.
            entries.setAccountInfo(accountNumberInfoMap);
            entries.setMainCFItemId(curMainCFItemInfoMap);

            long orgId = voucher.getOrgId();
            // An org with no result gets an empty map, so its entries keep their
            // descriptive-dimension id unchanged.
            Map<Long, Long> descFlexesIds = descFlexesInfos.getOrDefault(orgId, new HashMap<>(1));
            for (VoucherImportEntryInfo entry : entries) {
                initEntryInfo(voucher, entry);
                Long descFlexesId = descFlexesIds.get(entry.getAccountId());
                // Only a non-null, non-zero id is applied.
                if (null != descFlexesId && 0L != descFlexesId) {
                    entry.setDescFlexesId(descFlexesId);
                }

                // 收集分录的核算维度值，统一转换
                flexValueConverter.collect(voucher, entry);
            }
        }

        // Converting starts only after every entry of every voucher has been collected, so the
        // converter can resolve the whole batch together.
        for (VoucherImportInfo voucher : vouchers) {
            VoucherImportEntryInfoCollection entries = voucher.getVoucherImportEntryInfoCollection();
            for (VoucherImportEntryInfo entry : entries) {
                // 初始化核算群组值
                flexValueConverter.convert(voucher, entry);
            }
            // This flag is what beforeImportData checks through isInited to avoid initializing
            // twice.
            voucher.setInited();
        }
        return vouchers.getSourceDataList();
    }

    /*********
     *
     * Internal methods
     *
     *********/
    private void initHeadInfo(VoucherImportInfo voucherImportInfo) {
        // Fills the head ids on one voucher from the context prepared in initImportData. Any
        // lookup that misses leaves 0 or null for beforeImportData to report.
        VoucherImportContext voucherImportContext = VoucherImportContext.get();

        Long orgId = voucherImportContext.getOrgNumberIdMap().getOrDefault(voucherImportInfo.getOrgNumber(), 0L);
        voucherImportInfo.setOrgId(orgId);

        String bookTypeNumber = voucherImportInfo.getBookTypeNumber();
        long bookTypeId = 0L;
        // A blank book type falls back to the context's main book type. Its number is written back
        // so later messages can name it. With no main book type, the id stays 0.
        if (StringUtils.isBlank(bookTypeNumber)) {
            Tuple<String, Long> mainBookType = voucherImportContext.getMainBookType();
            if (mainBookType != null) {
                voucherImportInfo.setBookTypeNumber(mainBookType.item1);
                bookTypeId = mainBookType.item2;
            }
        } else {
            bookTypeId = voucherImportContext.getBookTypeNumberIdMap().getOrDefault(bookTypeNumber, 0L);
        }
        voucherImportInfo.setBookTypeId(bookTypeId);
        voucherImportInfo.setBookInfo(voucherImportContext.getBookInfoMap().getOrDefault(orgId, Collections.emptyMap())
                .get(bookTypeId));

        // Looked up by period number and then by period type id. The result is null when no number
        // was given or nothing matches.
        VoucherImportPeriodInfo periodInfo =
                voucherImportContext.getPeriodNumberTypeInfoMap().getOrDefault(voucherImportInfo.getPeriodNumber(),
                        Collections.emptyMap()).get(voucherImportInfo.getPeriodTypeId());

        // 导入的里期间信息为空 或 期间编码有值，但是不在开放的期间范围内
        VoucherImportBookInfo bookInfo = voucherImportInfo.getBookInfo();
        // Open period ids for this org and book type, or an empty set when none are known.
        Set<Long> openPeriodIdSet = voucherImportContext.getOpenedPeriodIdMap()
                .getOrDefault(orgId, Collections.emptyMap()).getOrDefault(bookTypeId, Collections.emptySet());
        // With no usable period from the import, the period is chosen from the booked date.
        if (periodInfo == null) {
            List<VoucherImportPeriodInfo> importPeriodInfoList =
                    voucherImportContext.getPeriodTypePeriodInfoMap().get(voucherImportInfo.getPeriodTypeId());
            VoucherImportPeriodInfo actualPeriodInfo =
                    matchActualPeriod(importPeriodInfoList, openPeriodIdSet, bookInfo, voucherImportInfo.getBookedDate());
            voucherImportInfo.setPeriodInfo(actualPeriodInfo);
        } else {
            // A period given in the import is rejected only if its id is below the book's current
            // period id and it is not open. For example, with current id 5, period 3 that is not
            // open is rejected, but period 6 is kept. With no book info the current id is 0, so
            // any period is kept.
            long curPeriodId = bookInfo == null ? 0L : bookInfo.getCurPeriodId();
            // 导入的期间早于当前期间，并且不在开放期间范围内
            if (periodInfo.getId() < curPeriodId && !openPeriodIdSet.contains(periodInfo.getId())) {
                voucherImportInfo.setPeriodInfo(null);
            } else {
                voucherImportInfo.setPeriodInfo(periodInfo);
            }

        }

        // Resolved last because the account table depends on the period id chosen above.
        voucherImportInfo.setAccountTableId(AccountRefUtils.getCurPeriodAccountTableId(voucherImportInfo.getOrgId(),
                voucherImportInfo.getBookTypeId(), voucherImportInfo.getPeriodId()));
    }

    private void initEntryInfo(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entryInfo) {
        // 未填写币别则取本位币
        boolean isCurrencyEmpty = entryInfo.getCurrencyId() == 0L && StringUtils.isBlank(entryInfo.getCurrencyNumber());
        if (isCurrencyEmpty) {
            entryInfo.setCurrencyId(voucherImportInfo.getBaseCurrencyId());
            entryInfo.setCurrencyNumber(voucherImportInfo.getBaseCurrcncyNumber());
        }

        // A match by either id or number counts as base currency and forces the rate to 1.
        boolean isBaseCurrency = entryInfo.getCurrencyId() == voucherImportInfo.getBaseCurrencyId()
                || entryInfo.getCurrencyNumber().equals(voucherImportInfo.getBaseCurrcncyNumber());
        if (isBaseCurrency) {
            entryInfo.setRate(BigDecimal.ONE);
        }

        // 往来科目未填写到期日时，按到期日参数取值
        boolean isNeedDueDate = entryInfo.getAccountInfo().isAccheck() && entryInfo.getDueDate() == null;
        if (isNeedDueDate) {
            VoucherExpireDateOption dueDateOption = VoucherEditArgHelper.getExpireDateOption(voucherImportInfo.getOrgId());
            entryInfo.setDueDate(parseDateByOption(dueDateOption, voucherImportInfo, entryInfo));
        }

    }

    /**
     * Returns null when the period list is empty or the booked date or book info is missing. It
     * first looks for an open period that contains the date, both ends inclusive. Failing that, it
     * looks for a period whose id is at least the book's current period id. The first match in
     * list order wins. For example, with current id 5 and no open periods, a date inside period 4
     * gives null.
     */
    private VoucherImportPeriodInfo matchActualPeriod(List<VoucherImportPeriodInfo> periodInfoList,
            Set<Long> openedPeriodIds, VoucherImportBookInfo bookInfo, Date bookedDate) {
        if (!CollectionUtils.isEmpty(periodInfoList) && bookedDate != null && bookInfo != null) {
            // 优先在已开放的期间中匹配记账日期
            Optional<VoucherImportPeriodInfo> result;
            if (CollectionUtils.isNotEmpty(openedPeriodIds) && (result = periodInfoList.stream()
                    .filter(periodInfo -> openedPeriodIds.contains(periodInfo.getId())
                            && periodInfo.getBeginDate().compareTo(bookedDate) <= 0
                            && periodInfo.getEndDate().compareTo(bookedDate) >= 0)
                    .findFirst()).isPresent()) {
                return result.get();
            }
            // 其次在当前期间及之后的期间中匹配
            Optional<VoucherImportPeriodInfo> result1;
            if ((result1 = periodInfoList.stream()
                    .filter(periodInfo -> periodInfo.getId() >= bookInfo.getCurPeriodId() && periodInfo.getBeginDate()
                            .compareTo(bookedDate) <= 0 && periodInfo.getEndDate().compareTo(bookedDate) >= 0)
                    .findFirst()).isPresent()) {
                return result1.get();
            }
            return null;
        }
        return null;
    }

    /**
     * Runs one account query for each org-table-period key. A key is skipped if it does not split
     * into three parts, if any part is 0, if the period has no known end date, or if it has no
     * numbers. Skipped vouchers get no account info.
     */
    private Map<String, Map<String, VoucherImportAccountInfo>> getAccountInfoMap(
            Map<String, Set<String>> accountNumberMap, Map<Long, Date> periodIdEndDateMap) {
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = new HashMap<>(accountNumberMap.size());
        for (Map.Entry<String, Set<String>> entry : accountNumberMap.entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            if (keySplit.length != 3) {
                continue;
            }
            long orgId = Long.parseLong(keySplit[0]);
            long accountTableId = Long.parseLong(keySplit[1]);
            long periodId = Long.parseLong(keySplit[2]);
            Date endDate = periodIdEndDateMap.get(periodId);
            if (orgId == 0L || accountTableId == 0L || periodId == 0L || endDate == null) {
                continue;
            }
            Set<String> accountNumberSet = entry.getValue();
            if (accountNumberSet.isEmpty()) {
                continue;
            }
            QFilter customFilter = new QFilter("number", "in", accountNumberSet);
            // Requests from non-API clients may only use accounts with ismanual set. API requests
            // are not limited in this way.
            boolean isFromApi = RequestContext.get().getClient().equals("api");
            if (!isFromApi) {
                customFilter.and(new QFilter("ismanual", "=", Boolean.TRUE));
            }
            // Selecting check-item sub-fields returns one row per check item, so one account can
            // appear on several rows. These rows are merged below.
            String flexKey = String.join(".", "checkitementry", "asstactitem", "flexfield");
            String flexMustInput = String.join(".", "checkitementry", "isrequire");
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, accountTableId, endDate,
                    Boolean.TRUE, customFilter,
                    new String[] {"id", "number", "accheck", flexKey, flexMustInput})) {
                Map<String, VoucherImportAccountInfo> accountNumberInfoMap = new HashMap<>(accountNumberSet.size());
                for (Row row : accountDataSet) {
                    // Account info is keyed by number. The first row creates the entry, and later
                    // rows merge their dimension flags only when they carry the same account id,
                    // so a same-numbered row with a different id is ignored.
                    VoucherImportAccountInfo accountInfo = accountNumberInfoMap.get(row.getString("number"));
                    Long accountId = row.getLong("id");
                    String flexField = row.getString(flexKey);
                    Boolean mustInput = row.getBoolean(flexMustInput);

                    if (accountInfo == null) {
                        Map<String, Boolean> flexMustInputMap = new HashMap<>(1);
                        if (StringUtils.isNotBlank(flexField)) {
                            flexMustInputMap.put(flexField, mustInput);
                        }
                        accountNumberInfoMap.put(row.getString("number"),
                                new VoucherImportAccountInfo(accountId, row.getBoolean("accheck"), flexMustInputMap));
                    } else {
                        // 同一科目的多行核算维度合并到同一科目信息中
                        if (accountInfo.getId() == accountId && StringUtils.isNotBlank(flexField)) {
                            accountInfo.getFlexMustInputMap().put(flexField, mustInput);
                        }
                    }
                }
                accountInfoMap.put(entry.getKey(), accountNumberInfoMap);
            }
        }

        return accountInfoMap;
    }

    /**
     * Runs one cash-flow item load for each org-period key, passing all numbers under that key and
     * using getLeaf as the selector. Keys with a zero org or period are skipped and get no entry.
     */
    private Map<String, Map<String, CashFlowItemVO>> getMainCFItemInfoMap(
            Multimap<String, String> mainCFItemNumberMap) {
        Map<String, Map<String, CashFlowItemVO>> result = new HashMap<>(mainCFItemNumberMap.size());
        for (Map.Entry<String, Collection<String>> entry : mainCFItemNumberMap.asMap().entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            long orgId = Long.parseLong(keySplit[0]);
            long periodId = Long.parseLong(keySplit[1]);
            if (orgId == 0L || periodId == 0L) {
                continue;
            }

            result.put(entry.getKey(), CashFlowItemHelper
                    .loadForVersion(entry.getValue().toArray(new String[0]), orgId, periodId, CashFlowItemVO::getLeaf));
        }
        return result;
    }

    /**
     * 根据银行账号编码获取银行账号内码id
     *
     * @param bankAccountNumberSet 银行账号编码
     * @param orgId 组织
     * @param bookTypeId 账簿类型
     * @return 银行账号编码：内码
     */
    public static Map<String, Long> getBankAccountNumberIdMap(Set<String> bankAccountNumberSet, long orgId,
            long bookTypeId) {
        // A null entity id makes the main overload use its default bank account entity.
        return getBankAccountNumberIdMap(null, bankAccountNumberSet, orgId, bookTypeId);
    }

    /**
     * 根据银行账号编码获取银行账号内码id
     *
     * @param entityId 实体标识
     * @param bankAccountNumberSet 银行账号编码
     * @param orgId 组织
     * @param bookTypeId 账簿类型
     * @return 银行账号编码：内码
     */
    public static Map<String, Long> getBankAccountNumberIdMap(String entityId, Set<String> bankAccountNumberSet,
            long orgId, long bookTypeId) {
        // A null or empty set returns an empty map without a query.
        if (CollectionUtils.isEmpty(bankAccountNumberSet)) {
            return Collections.emptyMap();
        }
        if (StringUtils.isEmpty(entityId)) {
            entityId = "bd_accountbanks";
        }
        QFilter numberFilter = new QFilter("number", "in", bankAccountNumberSet);
        // When the bank filter helper returns a filter, it narrows the number match. Otherwise
        // only the number filter applies.
        FilterInfo filterInfo =
                FlexFilterUtil.getBankQFilter(orgId, bookTypeId, entityId, SourceType.bill, null, Collections.emptyList());
        if (filterInfo != null) {
            numberFilter.and(filterInfo.getFilter());
        }
        Map<Object, DynamicObject> bankAccountFromDb =
                BusinessDataServiceHelper.loadFromCache(entityId, "id,number,masterid", numberFilter.toArray());
        // Each number maps to masterid when that is positive, and to id otherwise. If two records
        // share a number, the merge function keeps the one met later in iteration.
        return bankAccountFromDb.values().stream().collect(Collectors.toMap((x) -> x.getString("number"), (x) -> {
            long masterId = x.getLong("masterid");
            if (masterId > 0L) {
                return masterId;
            }
            return x.getLong("id");
        }, (oldVal, newVal) -> {
            return newVal;
        }));
    }

    /**
     * Gives "org-table-period". getAccountInfoMap and getDescFlexesInfos split it on "-" and
     * expect three parts with the org first.
     */
    private String getAccountInfoMapKey(long orgId, long accountTableId, long periodId) {
        return StringUtils.join(new Object[] {orgId, accountTableId, periodId}, "-");
    }

    /**
     * Picks the due date from the option: the voucher's business date, the start of today, or the
     * entry's business date falling back to the voucher's. Any other option uses the booked date.
     */
    private Date parseDateByOption(VoucherExpireDateOption option, VoucherImportInfo voucherImportInfo,
            VoucherImportEntryInfo entryInfo) {

        switch (option) {
            case FROM_BIZDATE:
                return voucherImportInfo.getBizDate();

            case FROM_SYSDATE:
                return DateUtil.makeDateOnDayStrart(new Date());

            case FROM_ENTRY_BIZDATE:
                return entryInfo.getBizDate() == null ? voucherImportInfo.getBizDate() : entryInfo.getBizDate();

            default:
                return voucherImportInfo.getBookedDate();
        }
    }

    /**
     * Gives "org-period". getMainCFItemInfoMap splits this key and expects the org first and the
     * period second.
     */
    private String getMainCFItemInfoMapKey(long orgId, long periodId) {
        return StringUtils.join(new Object[] {orgId, periodId}, "-");
    }

    /**
     * Gathers all orgs from the key prefixes and all account ids found, then makes one call to the
     * associated-account service. The result is keyed by org and then by account id, as
     * initImportData reads it.
     */
    private Map<Long, Map<Long, Long>> getDescFlexesInfos(
            Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap) {
        // 收集涉及的组织和科目
        Set<Long> orgIds = new HashSet<>(accountInfoMap.size());
        Set<Long> accountIds = new HashSet<>(accountInfoMap.size() * 2);
        for (Map.Entry<String, Map<String, VoucherImportAccountInfo>> entry : accountInfoMap.entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            long orgId = Long.parseLong(keySplit[0]);
            orgIds.add(orgId);

            for (Map.Entry<String, VoucherImportAccountInfo> v : entry.getValue().entrySet()) {
                accountIds.add(v.getValue().getId());
            }
        }

        IAssociatedAccountService associatedAccountService =
                (IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService");

        return associatedAccountService.queryAssociatedAccounts(orgIds, accountIds);

    }
}
