/*
 * Turns one voucher entry row of an auxiliary ledger query into a detail row (row type 2) for
 * export. It reads voucher types, base currencies, two account maps, periods and flex names from
 * the query parameter's custom map. It resolves the entry's account id through both maps and fills
 * the local, foreign and quantity amounts as debit minus credit. It builds a group key in the same
 * shape as the opening-balance row, plus a voucher key made from period, booked date, type number,
 * voucher number and sequence.
 */
package kd.fi.gl.report.export.convert;

import com.google.common.base.Joiner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.bd.model.Context;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.subsidiary.SubsidiaryAccount;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.SubsiDiaryHelper;

public class AuxVoucherConverter implements IDatasetRowTypeConverter<SubsidiaryRow> {

    /**
     * Only the ReportQueryParam overload is implemented; this one returns null.
     */
    @Override
    public SubsidiaryRow convertTo(Context context, Row row) {
        return null;
    }

    @Override
    public SubsidiaryRow convertTo(ReportQueryParam param, Row row) {
        Tuple<Map<Long, String>, Map<Long, String>> vouchertypeMap = (Tuple<Map<Long, String>, Map<Long, String>>) param
                .getCustomParam().get(ContextKey.VOUCHERTYPE_MAP);
        Map<Long, Long> orgCurLocalMap = (Map<Long, Long>) param.getCustomParam().get(ContextKey.ORG_CURLOCAL_MAP);
        // acctID2MIDMap is keyed by account id and supplies a master id; acctMID2IDMap is keyed by
        // master id and supplies the account that fills the row.
        Map<Long, SubsidiaryAccount> acctID2MIDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
                .get("acctID2MIDMap");
        Map<Long, SubsidiaryAccount> acctMID2IDMap = (Map<Long, SubsidiaryAccount>) param.getCustomParam()
                .get("acctMID2IDMap");
        QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get("queryParamRpt");
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam()
                .get(ContextKey.PERIOD_MAP);
        List<String> flexFieldNames = (List<String>) param.getCustomParam().get(ContextKey.FLEX_FIELD_NAMES);
        List<Object> groupKeys = new ArrayList<>(16);

        // 明细行
        SubsidiaryRow subsidiaryRow = new SubsidiaryRow();
        subsidiaryRow.setRowtype("2");
        subsidiaryRow.setVoucherId(row.getLong("voucherid"));
        subsidiaryRow.setVoucherNo(row.getString("billno"));
        // The voucher number is item1's text for the type followed by the bill number.
        String voucherNumber = vouchertypeMap.item1.get(row.getLong("vouchertype")) + row.getString("billno");
        subsidiaryRow.setVoucherNum(voucherNumber);
        subsidiaryRow.setVtNum(vouchertypeMap.item2.get(row.getLong("vouchertype")));
        subsidiaryRow.setSeq(row.getInteger("accountseq"));
        // bizDate is assigned inside the condition, so the entry date is read only when the
        // service reports entry business dates as enabled. A null entry date falls back to the
        // voucher's bizdate.
        Date bizDate = null;
        // 启用分录业务日期时，优先取分录业务日期
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled() &&
                (bizDate = row.getDate("ebizdate")) != null) {
            subsidiaryRow.setBizDate(bizDate);
        } else {
            subsidiaryRow.setBizDate(row.getDate("bizdate"));
        }
        subsidiaryRow.setBookedDate(row.getDate("bookeddate"));
        // 记账日期
        DateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The booked date is also kept as yyyy-MM-dd text because it is one part of the voucher
        // key; a null bookeddate would make format throw.
        subsidiaryRow.setBookedDateStr(dFormat.format(row.getDate("bookeddate")));

        subsidiaryRow.setOrgId(row.getLong("org"));
        groupKeys.add(row.getLong("org"));
        Tuple<String, Object>[] flexTuple = new Tuple[flexFieldNames.size()];
        for (int i = 0; i < flexFieldNames.size(); i++) {
            flexTuple[i] = Tuple.create(flexFieldNames.get(i), row.get(flexFieldNames.get(i)));
            groupKeys.add(row.get(flexFieldNames.get(i)));
        }
        subsidiaryRow.setFlexTuple(flexTuple);
        subsidiaryRow.setVoucherEntryId(row.getLong("fentryid"));
        subsidiaryRow.setVoucherDesc(row.getString("desc"));

        // Here the account column holds an account id, not the master id read by the
        // opening-balance converter. On a miss the helper must fill acctID2MIDMap before the
        // master id is read.
        SubsidiaryAccount lastAccount = acctID2MIDMap.get(row.getLong("account"));
        if (Objects.isNull(lastAccount)) {
            SubsiDiaryHelper.queryLastVersionAccount(param, row, acctID2MIDMap, qpRpt);
        }

        // 取最新版本的主键masterid
        Long masterid = acctID2MIDMap.get(row.getLong("account")).getMasterid();
        // The account found through the master id supplies the id, number, name and direction, so
        // the row groups under that account's number.
        SubsidiaryAccount account = acctMID2IDMap.get(masterid);
        subsidiaryRow.setAccountId(account.getId());
        groupKeys.add(account.getNumber());
        subsidiaryRow.setAccountMasterId(account.getMasterid());
        subsidiaryRow.setAccountName(account.getName());
        subsidiaryRow.setAccountNumber(account.getNumber());
        subsidiaryRow.setAccountDc(account.getDc());

        // The end direction is copied from the entry's debit/credit flag, not derived from the
        // amount.
        subsidiaryRow.setEndDC(row.getInteger("entrydc"));

        subsidiaryRow.setCreditLocal(row.getBigDecimal("creditlocal"));
        subsidiaryRow.setDebitLocal(row.getBigDecimal("debitlocal"));
        // The local net amount is debit minus credit; for example, debit 0 and credit 250 give
        // -250.
        subsidiaryRow.setEndLocal(subsidiaryRow.getDebitLocal().subtract(subsidiaryRow.getCreditLocal()));

        subsidiaryRow.setBaseCurrency(orgCurLocalMap.get(row.getLong("org")));

        // Currency and foreign amounts are filled, and currency is added to the group key, only
        // when the report queries by currency.
        if (qpRpt.isQueryCurrency()) {
            // 按币别查询
            subsidiaryRow.setCurrencyId(row.getLong("currency"));
            groupKeys.add(row.getLong("currency"));

            // 外币借贷发生额
            subsidiaryRow.setDebitFor(row.getBigDecimal("debitfor"));
            subsidiaryRow.setCreditFor(row.getBigDecimal("creditfor"));
            subsidiaryRow.setEndFor(subsidiaryRow.getDebitFor().subtract(subsidiaryRow.getCreditFor()));
        }

        if (qpRpt.isShowQty()) {
            subsidiaryRow.setMeasureUnitId(row.getLong("measureunit"));
            // entrydc is compared as text. Only 1 fills the debit quantity; every other value
            // fills the credit quantity, and endQty then subtracts credit from debit.
            String voucherDc = row.getString("entrydc");
            if (Objects.equals(voucherDc, "1")) {//借方数量
                subsidiaryRow.setDebitQty(row.getBigDecimal("debitqty"));
            } else {//贷方数量
                subsidiaryRow.setCreditQty(row.getBigDecimal("creditqty"));
            }
            subsidiaryRow.setEndQty(subsidiaryRow.getDebitQty().subtract(subsidiaryRow.getCreditQty()));
        }

        // The flag is unboxed from the custom map, so the key must be present.
        boolean bindDescAssgrp = (boolean) param.getCustomParam().get(ContextKey.BIND_DESCASSGRP);
        if (bindDescAssgrp) {
            subsidiaryRow.setDescAssgrp(row.getLong("descassgrp"));
            subsidiaryRow.setDescFlexes(row.getLong("descflexes"));
        }

        subsidiaryRow.setPeriodId(row.getLong("period"));
        // periodMap must contain the entry's period.
        subsidiaryRow.setPeriodYear(periodMap.get(row.getLong("period")).getPeriodyear());

        // The group key uses the same order as AuxPeriodBeginConverter (org, flex values, account
        // number, optional currency) so that detail rows line up with their opening row.
        subsidiaryRow.setGroupKey(Joiner.on("_").useForNull("_").join(groupKeys));

        // 凭证主键
        List<Object> voucherKeys = new ArrayList<>(16);
        // The voucher key joins period id, booked date text, type number, voucher number and
        // sequence with underscores, and each null part becomes an extra underscore.
        voucherKeys.add(subsidiaryRow.getPeriodId());
        voucherKeys.add(subsidiaryRow.getBookedDateStr());
        voucherKeys.add(subsidiaryRow.getVtNum());
        voucherKeys.add(subsidiaryRow.getVoucherNo());
        voucherKeys.add(subsidiaryRow.getSeq());
        subsidiaryRow.setVoucherKey(Joiner.on("_").useForNull("_").join(voucherKeys));

        return subsidiaryRow;
    }
}
