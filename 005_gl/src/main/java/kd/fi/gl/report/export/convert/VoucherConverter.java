/*
 * Turns one voucher-entry row of a report dataset into a SubsidiaryRow, reading its lookup maps
 * and filter settings from the shared Context under fixed keys (most of them registered by
 * BatchProcessorChain.initContext). Columns are copied as they are, apart from a few derived
 * values: the business date, the voucher number, the period year, the currency, the sign of the
 * closing balance and the flex and assist-property tuples. The Context must hold every key that is
 * queried, apart from comAssistKeys. An absent bindDescAssgrp fails on the boolean unboxing, and
 * the other missing maps fail on first use.
 */
package kd.fi.gl.report.export.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.FilterInfo;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.model.Context;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;

/**
 * 凭证视图输出 数据类型转换处理器
 */
public class VoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {
    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        Map<Long, String> vouchertypeMap = (Map<Long, String>) context.query("vouchertypeMap");
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) context.query("periodMap");
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) context.query("orgCurLocalMap");
        FilterInfo filterInfo = (FilterInfo) context.query("filterInfo");
        boolean bindDescAssgrp = (boolean) context.query("bindDescAssgrp");
        List<String> comAssistKeys = (List<String>) context.query("comAssistKeys");
        Map<Long, String> orgnameMap = (Map<Long, String>) context.query("orgnameMap");
        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();

        subsidiaryRow.setRowtype(row.getString("rowtype"));
        subsidiaryRow.setOrgId(row.getLong("orgid"));
        subsidiaryRow.setOrgName(orgnameMap.get(row.getLong("orgid")));
        subsidiaryRow.setAccountId(row.getLong("accountid"));
        subsidiaryRow.setAccountMasterId(row.getLong("accountmasterid"));
        subsidiaryRow.setAccountName(row.getString("accountname"));
        subsidiaryRow.setAccountNumber(row.getString("accountnumber"));
        subsidiaryRow.setAccountDc(row.getInteger("accountdc"));
        Date bizDate;
        // Prefers the entry-level business date, but only when the service enables it and the row
        // really has one; otherwise the voucher header date is used.
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled() && (bizDate = row.getDate("ebizdate")) != null) {
            subsidiaryRow.setBizDate(bizDate);
        } else {
            subsidiaryRow.setBizDate(row.getDate("bizdate"));
        }
        subsidiaryRow.setBookedDate(row.getDate("datefield"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));
        subsidiaryRow.setVoucherId(row.getLong("voucherid"));
        subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));
        // Stays empty when the row has no voucher type; otherwise it is the type name and bill
        // number joined by one space, e.g. type name "Receipt" and billno "0012" give "Receipt
        // 0012".
        String voucherNumber = "";
        if (Objects.nonNull(row.getLong("vouchertype"))) {
            voucherNumber = vouchertypeMap.get(row.getLong("vouchertype")) + " " + row.getString("billno");
        }
        subsidiaryRow.setVoucherNum(voucherNumber);
        subsidiaryRow.setPeriodId(row.getLong("period"));
        // The period year comes from periodMap keyed by the row's period id, not from the row, so
        // every period in the data must be present in that map.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());
        subsidiaryRow.setLocalRate(row.getBigDecimal("localrate"));
        // The currency filter has three cases: "basecurrency" takes the org's local currency from
        // orgCurLocalMap, and "allcurrency" takes the row's own currencycolumn. Any other value is
        // parsed as a currency id, so a non-numeric value throws NumberFormatException.
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(orgCurLocalMap.get(row.getLong("orgid")));
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            subsidiaryRow.setCurrencyId(Long.valueOf(filterInfo.getString("currency")));
        } else {
            subsidiaryRow.setCurrencyId(row.getLong("currencycolumn"));
        }
        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("orgid")));
        subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));
        subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));
        subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));
        subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));
        // The sign of voucherdc decides which side receives the quantity: 1 fills debit and -1
        // fills credit. Any other value leaves both sides unset.
        if (row.getInteger("voucherdc") == 1) {
            subsidiaryRow.setDebitQty(row.getBigDecimal("quantity"));
        } else if (row.getInteger("voucherdc") == -1) {
            subsidiaryRow.setCreditQty(row.getBigDecimal("quantity"));
        }
        // Stores the sign of getEndLocal as -1, 0 or 1 via compareTo against zero.
        subsidiaryRow.setEndDC(subsidiaryRow.getEndLocal().compareTo(BigDecimal.ZERO));
        // With quantities hidden, the measure unit is forced to 0 and no price is set. When they
        // are shown, the price goes to the same side as the quantity.
        if (!filterInfo.getBoolean("showqty")) {
            subsidiaryRow.setMeasureUnitId(0L);
        } else {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
            if (row.getInteger("voucherdc") == 1) {
                subsidiaryRow.setDebitPrice(row.getBigDecimal("price"));
            } else if (row.getInteger("voucherdc") == -1) {
                subsidiaryRow.setCreditPrice(row.getBigDecimal("price"));
            }
        }
        List<String> flexFields = (List<String>) context.query("flexFieldNames");
        // Each tuple pairs a flex field name with the row's value for it, in the order of
        // flexFieldNames, so consumers can match tuples to that list by position.
        Tuple<String, Object>[] flexTuple = new Tuple[flexFields.size()];
        // 辅助核算项
        for (int i = 0; i < flexFields.size(); i++) {
            flexTuple[i] = Tuple.create(flexFields.get(i), row.get(flexFields.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);
        // 辅助账
        if (bindDescAssgrp) {
            subsidiaryRow.setDescAssgrp(row.getLong("descassgrp"));
            subsidiaryRow.setDescFlexes(row.getLong("descflexes"));
        }
        // 辅助属性
        if (CollectionUtils.isNotEmpty(comAssistKeys)) {
            Tuple<String, Object>[] comAssistTuple = new Tuple[comAssistKeys.size()];
            for (int i = 0; i < comAssistKeys.size(); i++) {
                comAssistTuple[i] = Tuple.create(comAssistKeys.get(i), row.get(comAssistKeys.get(i)));
            }
            subsidiaryRow.setComAssistTuple(comAssistTuple);
        }
        return subsidiaryRow;
    }


}
