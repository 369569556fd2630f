/*
 * Post-processes one batch of subsidiary ledger report rows. It builds a single FormatContext,
 * fixes the base currency, and keeps the handlers from a fixed ordered list that are enabled for
 * this context. It then queries, in one call, all voucher entry fields those handlers need and
 * runs every kept handler on every row. A row whose FENTRYID matches a loaded voucher entry goes
 * to processVchRow, and any other row goes to processSumRow. Handlers edit rows in place and share
 * state through the context and the view's page cache, so list order matters.
 */
package kd.fi.gl.report.subsidiary.v2.display;

import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ACCOUNTNAME;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ACCOUNTNUMBER;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.BASE_CURRENCY;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.BIZDATE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.CREDITFOR;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.CREDITLOCAL;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.CREDITPRICE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.CREDITQTY;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.CURRENCYCOLUMN;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DATEFIELD;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DEBITFOR;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DEBITLOCAL;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DEBITPRICE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DEBITQTY;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.DESC;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ENDFOR;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ENDLOCAL;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ENDPRICE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ENDQTY;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.FENTRYID;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.LOCALRATE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.MEASUREUNIT;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.PERIOD;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.ROWTYPE;
import static kd.fi.gl.report.subsidiary.v2.SubsidiaryConst.VOUCHERNUMBER;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.report.IReportView;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.subsidiary.v2.core.model.RowType;
import kd.fi.gl.report.subsidiary.v2.display.RptColumnHandler.FormatContext;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class SubsidiaryProcessRowDataHelper {

    /**
     * 根据rowData中原始凭证ID获取凭证页面中的显示数据并添加到rowData
     *
     * @param rowData   查询出的rpt报表行数据
     * @param view      报表对象
     * @param queryParam 查询参数
     */
    public static void processRowData(DynamicObjectCollection rowData, IReportView view, QueryParamRpt queryParam) {
        // One context per call, so its lazy caches live only for this batch.
        FormatContext context = new FormatContext(view, queryParam);
        // Must run before the handlers, because getBaseCurrency loads lazily from whatever
        // curLocal holds at the time of the first call.
        setMulCurrency(context);
        // enable is checked once per batch, not per row.
        List<RptColumnHandler> setters = ALL_COLUMN_SETTERS.stream()
                .filter(columnSetter -> columnSetter.enable(context))
                .collect(Collectors.toList());
        // Fields from all kept handlers are concatenated without removing duplicates.
        List<ReportFieldSettingVo> vchSelectFields = new ArrayList<>(8);
        setters.stream()
                .map(rptColumnHandler -> rptColumnHandler.getRptVchFields(context))
                .forEach(vchSelectFields::addAll);
        // A single query serves the whole batch. The result map is keyed by voucher entry id.
        Map<Long, DynamicObject> vchEntryMap = ReportUtils.getVoucherInfo(vchSelectFields, rowData);
        rowData.forEach(row -> {
            // A row whose entry id is not in the map, such as a subtotal row, has no voucher entry
            // and is treated as a summary row.
            DynamicObject vchEntry = vchEntryMap.get(row.getLong(FENTRYID));
            // For each row, handlers run in list order, so a later handler sees what earlier ones
            // wrote.
            setters.forEach(setter -> {
                if (vchEntry != null) {
                    setter.processVchRow(row, vchEntry, context);
                } else {
                    setter.processSumRow(row, context);
                }
            });
        });
    }


    /**
     * Builds a select item whose mark is "field alias". For example, ("entries.localrate",
     * "e_localrate") gives "entries.localrate e_localrate", and handlers then read the loaded
     * entry by the alias.
     */
    static ReportFieldSettingVo createFieldVo(String oriField, String maskField) {
        ReportFieldSettingVo vo = new ReportFieldSettingVo();
        vo.setFieldMark(oriField + " " + maskField);
        vo.setField(oriField);
        return vo;
    }

    /**
     * 辅助核算项处理类
     */
    static final RptColumnHandler ASSIST_COLUMN = new RptColumnHandler() {

        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            super.processVchRow(rptRow, vchEntryRow, context);
            setAssistValue(rptRow, context);
        }

        @Override
        public void processSumRow(DynamicObject rptRow, FormatContext context) {
            super.processSumRow(rptRow, context);
            setAssistValue(rptRow, context);
        }

        // Every row of the batch gets the same assist values, taken from the focused tree row. A
        // flex filter field missing from that group is set to null.
        private void setAssistValue(DynamicObject rptRow, FormatContext context) {
            Map<String, Object> selectedFlexValueGrp = context.getSelectedFlexValueGrp();
            context.getQueryParamRpt().getFilterInfo().getFlexFilterItems().stream()
                    .map(FilterItemInfo::getPropName)
                    .forEach(flexField -> rptRow.set(flexField, selectedFlexValueGrp.get(flexField)));
        }

        @Override
        public boolean enable(FormatContext context) {
            // Runs only when the filter says the export is by query.
            return SubsiDiaryHelper.isExportByQuery(context.getQueryParamRpt().getFilterInfo());
        }
    };

    /**
     * 摘要、日期、本期合计、本年累计、总计列的值处理类
     */
    static final RptColumnHandler SUMMARY_DESC_COLUMN = new RptColumnHandler() {
        @Override
        public void processSumRow(DynamicObject rptRow, FormatContext context) {
            super.processSumRow(rptRow, context);
            String desc = null;
            // An unknown rowtype text throws here. LEAF rows that arrive as summary rows fall to
            // default and keep their current text.
            switch (RowType.of(rptRow.getString(ROWTYPE))) {
                case BEGIN:
                    desc = ResManager.loadKDString("期初余额", "SubsiDiaryTreeFormRpt_101", "fi-gl-formplugin", new Object[0]);
                    break;
                case PERIOD:
                    // Period and year total rows take their period's end date in the date column,
                    // so they sort after that period's detail rows.
                    rptRow.set(DATEFIELD, rptRow.getDate(PERIOD + ".enddate"));
                    desc = ResManager.loadKDString("本期合计", "SubsiDiaryTreeFormRpt_103", "fi-gl-formplugin", new Object[0]);
                    break;
                case YEAR:
                    rptRow.set(DATEFIELD, rptRow.getDate(PERIOD + ".enddate"));
                    desc = ResManager.loadKDString("本年累计", "SubsiDiaryTreeFormRpt_104", "fi-gl-formplugin", new Object[0]);
                    break;
                case TOTAL:
                    desc = ResManager.loadKDString("本期总合计", "SubsiDiaryTreeFormRpt_105", "fi-gl-formplugin", new Object[0]);
                    break;
                default:
                    break;
            }
            // Only row kinds given a label overwrite the description.
            if (desc != null) {
                rptRow.set(DESC, desc);
            }
        }
    };

    /**
     * 自定义列设置处理类
     */
    static final RptColumnHandler EXT_VCH_COLUMN = new RptColumnHandler() {
        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            // Every configured display field is copied from the loaded entry, looked up by the
            // same field mark that was used in the query.
            getRptVchFields(context)
                    .forEach(vo -> rptRow.set(vo.getField(), vchEntryRow.get(vo.getFieldMark())));
        }

        @Override
        protected List<ReportFieldSettingVo> getRptVchFields(FormatContext context) {
            // The display configuration of the subsidiary ledger report, read through a cache.
            return ReportFieldSettingUtil.getDisplayFieldConfigListWithCache("gl_rpt_subsidiaryledger");
        }
    };

    /**
     * 默认凭证信息处理类，将凭证中的业务日期、摘要、凭证字号写入rpt
     */
    static final RptColumnHandler DEFAULT_VCH_COLUMN = new RptColumnHandler() {


        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            // The entry-level business date wins only when the service enables it and the entry
            // has one. Otherwise the voucher header's date is used. For example, with the service
            // enabled and e_bizdate null, v_bizdate is written.
            Date entryBizDate, bizDate = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()
                    && (entryBizDate = vchEntryRow.getDate("e_bizdate")) != null
                    ? entryBizDate : vchEntryRow.getDate("v_bizdate");
            rptRow.set(BIZDATE, bizDate);
            rptRow.set(DESC, vchEntryRow.get("e_desc"));
            String vtName = context.getVtName(vchEntryRow.getLong("v_vt"));
            // The voucher number shows type name and bill number separated by a space. For
            // example, type name "X" and bill number "0005" give "X 0005".
            rptRow.set(VOUCHERNUMBER, vtName + " " + vchEntryRow.getString("v_billno"));
        }

        @Override
        protected List<ReportFieldSettingVo> getRptVchFields(FormatContext context) {
            List<ReportFieldSettingVo> list = Lists.newArrayList(
                    createFieldVo(BIZDATE, "v_bizdate"),
                    createFieldVo("vouchertype", "v_vt"),
                    createFieldVo("billno", "v_billno"),
                    createFieldVo("entries.edescription", "e_desc"));
            // e_bizdate is queried only when enabled. This matches the short-circuit in
            // processVchRow, which reads it only in the same case.
            if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
                list.add(createFieldVo("entries.ebizdate", "e_bizdate"));
            }
            return list;
        }
    };

    /**
     * 设置本位币
     */
    static final RptColumnHandler BASE_CURRENCY_COLUMN_GROUP = new RptColumnHandler() {
        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            super.processVchRow(rptRow, vchEntryRow, context);
            // Every row gets the same cached currency object from the context, on both detail and
            // summary rows.
            rptRow.set(BASE_CURRENCY, context.getBaseCurrency());
        }

        @Override
        public void processSumRow(DynamicObject rptRow, FormatContext context) {
            super.processSumRow(rptRow, context);
            rptRow.set(BASE_CURRENCY, context.getBaseCurrency());
        }
    };

    /**
     * 设置本位币
     */
    static void setMulCurrency(FormatContext context) {
        // Picks the base currency for the chosen currency option and writes it into curLocal.
        FilterInfo filterInfo = context.getQueryParamRpt().getFilterInfo();
        String mulCur = filterInfo.getString("mulcur");
        // 本位币
        if (MulCurReportUtil.localCurrency(mulCur)) {
            // For the local-currency option, curLocal is left as it is.
            return;
        }
        LocalCurrencyConfigVO configVO = LocalCurrencyConfigService.getCurrencyConfig(mulCur);
        // The currency id comes from the option's configuration for the filter's organization and
        // book type.
        long baseCurrencyId = configVO.getCurrencyId(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        context.getQueryParamRpt().setCurLocal(baseCurrencyId);
    }

    /**
     * 汇率处理类
     */
    static final RptColumnHandler CURRENCY_COLUMN_GROUP = new RptColumnHandler() {
        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            // Only voucher detail rows get an exchange rate. Summary rows keep whatever value they
            // already hold.
            rptRow.set(LOCALRATE, vchEntryRow.get("e_localrate"));
        }

        @Override
        protected List<ReportFieldSettingVo> getRptVchFields(FormatContext context) {
            return Collections.singletonList(createFieldVo("entries.localrate", "e_localrate"));
        }

        @Override
        public boolean enable(FormatContext context) {
            // Runs only when the query includes currency columns.
            return context.getQueryParamRpt().isQueryCurrency();
        }
    };

    /**
     * 数量单价的处理类
     */
    static final RptColumnHandler MEASURE_UNIT_COLUMN_GROUP = new RptColumnHandler() {

        @Override
        protected List<ReportFieldSettingVo> getRptVchFields(FormatContext context) {
            return Arrays.asList(
                    createFieldVo("entries.price", "e_price"),
                    createFieldVo("entries.entrydc", "e_dc"));
        }

        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            // Direction "1" fills the debit price. Any other value, including null, fills the
            // credit price.
            if ("1".equals(vchEntryRow.getString("e_dc"))) {
                rptRow.set(DEBITPRICE, vchEntryRow.getBigDecimal("e_price"));
            } else {
                rptRow.set(CREDITPRICE, vchEntryRow.getBigDecimal("e_price"));
            }

            BigDecimal endQty = rptRow.getBigDecimal(ENDQTY);
            // A zero quantity is skipped, which avoids a division-by-zero ArithmeticException and
            // leaves ENDPRICE unchanged.
            if (endQty.compareTo(BigDecimal.ZERO) != 0) {
                CurType curType = context.getQueryParamRpt().getCurType();
                // ALL and FOREIGN divide the original-currency balance, and every other type
                // divides the local balance.
                String amtField = (curType == CurType.ALL || curType == CurType.FOREIGN) ? ENDFOR : ENDLOCAL;
                // BASE and NATIVE take precision from the base currency, which
                // BASE_CURRENCY_COLUMN_GROUP has already set on this row. Other types use the
                // row's own currency column.
                String currencyField = (curType == CurType.BASE || curType == CurType.NATIVE) ? BASE_CURRENCY : CURRENCYCOLUMN;
                int precision = rptRow.getInt(currencyField + ".priceprecision");
                // Example: an ENDFOR of -1000 with an ENDQTY of 3 at precision 2 gives -333.33,
                // and abs makes it 333.33.
                rptRow.set(ENDPRICE, rptRow.getBigDecimal(amtField)
                        .divide(endQty, precision, RoundingMode.HALF_UP)
                        .abs());
            }
        }

        @Override
        public void processSumRow(DynamicObject rptRow, FormatContext context) {
            super.processSumRow(rptRow, context);
            // Only rows with a measurement unit get prices. Rows without one are left untouched.
            if (rptRow.get(MEASUREUNIT) != null) {
                CurType curType = context.getQueryParamRpt().getCurType();
                String currencyField = (curType == CurType.BASE || curType == CurType.NATIVE) ? BASE_CURRENCY : CURRENCYCOLUMN;
                int precision = rptRow.getInt(currencyField + ".priceprecision");

                // This flag picks the original-currency amount fields for debit, credit and
                // balance alike.
                boolean foreignCurrency = curType == CurType.ALL || curType == CurType.FOREIGN;
                String amtField = foreignCurrency ? DEBITFOR : DEBITLOCAL;
                BigDecimal debitQty = rptRow.getBigDecimal(DEBITQTY);
                // Each division is guarded by its own quantity, so a row with, for example, debit
                // quantity 0 and credit quantity 2 gets only a credit price.
                if (BigDecimal.ZERO.compareTo(debitQty) != 0) {
                    rptRow.set(DEBITPRICE, rptRow.getBigDecimal(amtField)
                            .divide(debitQty, precision, RoundingMode.HALF_UP)
                            .abs());
                }

                amtField = foreignCurrency ? CREDITFOR : CREDITLOCAL;
                BigDecimal creditQty = rptRow.getBigDecimal(CREDITQTY);
                if (BigDecimal.ZERO.compareTo(creditQty) != 0) {
                    rptRow.set(CREDITPRICE, rptRow.getBigDecimal(amtField)
                            .divide(creditQty, precision, RoundingMode.HALF_UP)
                            .abs());
                }
                BigDecimal endQty = rptRow.getBigDecimal(ENDQTY);
                if (endQty.compareTo(BigDecimal.ZERO) != 0) {
                    amtField = foreignCurrency ? ENDFOR : ENDLOCAL;
                    rptRow.set(ENDPRICE, rptRow.getBigDecimal(amtField)
                            .divide(endQty, precision, RoundingMode.HALF_UP)
                            .abs());
                }
            }
        }

        @Override
        public boolean enable(FormatContext context) {
            // Both the quantity and the price display options must be on.
            return context.getQueryParamRpt().isShowQty() && context.getQueryParamRpt().isShowPrice();
        }
    };

    /**
     * 科目编码名称处理类
     */
    static final RptColumnHandler ACCOUNT_NAME_NUM_COLUMN = new RptColumnHandler() {
        @Override
        public void processSumRow(DynamicObject rptRow, FormatContext context) {
            super.processSumRow(rptRow, context);
            RowType rowType = RowType.of(rptRow.getString(ROWTYPE));
            // 打印时，最后一行总计行的科目改成最后一个明细科目的科目
            if (rowType == RowType.TOTAL && context.isPrint()) {
                String accountName = context.getView().getPageCache().get("lastAccountName");
                String accountNumber = context.getView().getPageCache().get("lastAccountNumber");
                rptRow.set(ACCOUNTNAME, accountName);
                rptRow.set(ACCOUNTNUMBER, accountNumber);
            }
            // Exports fill the account on every non-total row. On screen, only BEGIN rows get it.
            if (rowType != RowType.TOTAL && (context.isExport() || RowType.BEGIN == rowType)) {
                setAccount(rptRow, context);
            }
        }

        @Override
        public void processVchRow(DynamicObject rptRow, DynamicObject vchEntryRow, FormatContext context) {
            super.processVchRow(rptRow, vchEntryRow, context);
            // Detail rows carry account text only in exports.
            if (context.isExport()) {
                setAccount(rptRow, context);
            }
        }

        private void setAccount(DynamicObject rptRow, FormatContext context) {
            // Rows without account1 keep their existing account columns.
            if (Objects.isNull(rptRow.get("account1"))) {
                return;
            }
            // 查询出来的报表数据中，明细科目在核算项就可以展现科目，为减少查询，故不设置科目名称和科目编码的查询字段，此处直接进行设置
            String accountNumber = rptRow.getString("account1.number");
            String accountName = "";
            boolean showAccountFullName = context.getQueryParamRpt().isShowAccountFullName();
            // The query option picks the full name or the short name, in the current locale.
            if (showAccountFullName) {
                accountName = rptRow.getLocaleString("account1.fullname").getLocaleValue();
            } else {
                accountName = rptRow.getLocaleString("account1.name").getLocaleValue();
            }
            rptRow.set(ACCOUNTNUMBER, accountNumber);
            rptRow.set(ACCOUNTNAME, accountName);
            RowType rowType = RowType.of(rptRow.getString(ROWTYPE));
            // BEGIN rows record their account in the page cache so a later printed TOTAL row can
            // show it.
            if (rowType == RowType.BEGIN) {
                context.getView().getPageCache().put("lastAccountName", accountName);
                context.getView().getPageCache().put("lastAccountNumber", accountNumber);
            }
        }
    };

    /**
     * Handlers run in this order for every row. For example, BASE_CURRENCY_COLUMN_GROUP sets
     * BASE_CURRENCY before MEASURE_UNIT_COLUMN_GROUP reads its precision.
     */
    private final static List<RptColumnHandler> ALL_COLUMN_SETTERS = Arrays.asList(
            SUMMARY_DESC_COLUMN,
            ASSIST_COLUMN,
            DEFAULT_VCH_COLUMN,
            CURRENCY_COLUMN_GROUP,
            BASE_CURRENCY_COLUMN_GROUP,
            MEASURE_UNIT_COLUMN_GROUP,
            ACCOUNT_NAME_NUM_COLUMN,
            EXT_VCH_COLUMN
    );

}
