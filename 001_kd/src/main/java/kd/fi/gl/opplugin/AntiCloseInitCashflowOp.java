/*
 * Reverses cash-flow initialization by overriding two CloseInitCashflowOp hooks: the per-row
 * balance step and the flag save. For each initial cash-flow row, setBalanceUpdParam queries the
 * balance records from the cash init period on that share its org, book type, item, assgrp,
 * currency and common assists. It then fills the caller's lists: records to save with reduced
 * yearamount, ids to delete with their dimension keys, and a change log for each touched record.
 */
package kd.fi.gl.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balcal.log.CFChangeLog;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.CashflowItemKey;

/**
 * 现金流量反初始化操作插件：撤销结束初始化写入现金流量表的初始本年累计，账簿回到现金流量未结束初始化。
 * 现金流量初始化期间当年、该期间起的记录减去初始本年累计；减完后没有金额、没有发生的记录（结束初始化新增的）删除。
 */
public class AntiCloseInitCashflowOp extends CloseInitCashflowOp {

    @Override
    protected AbstractValidator getCloseInitValidator() {
        return new AntiCloseInitCashFlowValidator();
    }

    @Override
    protected boolean setBalanceUpdParam(DynamicObject book, Row initCashFlow, MainEntityType cashFlowType,
                                         List<DynamicObject> objList, List<Object> rmvList,
                                         List<BalKey> delDemension, Map<String, DataChangeLog> id2Log) {
        // Records are filtered from the cash-flow init period, not the account book's start
        // period.
        long cashflowPeriod = book.getLong(GLField.id_("cashinitperiod"));
        long org = initCashFlow.getLong("org");
        long bookType = initCashFlow.getLong("booktype");
        long cfitem = initCashFlow.getLong("cfitem");
        long assgrp = initCashFlow.getLong("assgrp");
        long currency = initCashFlow.getLong("currency");
        BigDecimal yearamount = initCashFlow.getBigDecimal("yearamount");
        QFBuilder qf = new QFBuilder("org", "=", org).and("booktype", "=", bookType).and("cfitem", "=", cfitem)
                .and("assgrp", "=", assgrp).and("currency", "=", currency).and("period", ">=", cashflowPeriod);
        Object[] comAssistIds = new Object[commonAssists.size()];
        List<Long> comassist = new ArrayList<>(2);
        for (int i = 1; i <= commonAssists.size(); i++) {
            // A null common assist becomes 0, so the same value goes into the filter, the log ids
            // and the deletion key.
            Long id = initCashFlow.getLong("comassist" + i) == null ? 0L : initCashFlow.getLong("comassist" + i);
            qf.and("comassist" + i, "=", id);
            comAssistIds[i - 1] = id;
            comassist.add(id);
        }
        // Matching records are read in endperiod order.
        for (DynamicObject row : QueryServiceHelper.query(getFormId(), "id,period,endperiod", qf.toArray(), "endperiod")) {
            long periodId = row.getLong("period");
            // 只有初始化期间当年的记录含初始本年累计
            if (periodId / GLUtil.YEAR_PERIOD_L != cashflowPeriod / GLUtil.YEAR_PERIOD_L) {
                continue;
            }
            Long fid = row.getLong("id");
            long endPeriodId = row.getLong("endperiod");
            // A log entry is made for every touched record, whether it is later updated or
            // removed.
            id2Log.put(fid.toString(), CFChangeLog.create(fid, org, bookType, periodId, endPeriodId, cfitem, currency, assgrp, comAssistIds));
            // Each matching record is loaded on its own by id.
            DynamicObject cashflowBalance = BusinessDataServiceHelper.loadSingle(fid, cashFlowType);
            // Deducts the initial year amount. For example, a stored 500 minus an initial 200
            // leaves 300, which is then saved.
            BigDecimal left = cashflowBalance.getBigDecimal("yearamount").subtract(yearamount);
            BigDecimal amount = cashflowBalance.getBigDecimal("amount");
            // A record is removed only when nothing remains: zero year amount, null or zero
            // amount, and count 0.
            if (left.signum() == 0 && (amount == null || amount.signum() == 0) && cashflowBalance.getInt("count") == 0) {
                rmvList.add(fid);
                delDemension.add(new CashflowItemKey(cfitem, assgrp, currency, periodId, endPeriodId, fid, comassist));
            } else {
                cashflowBalance.set("yearamount", left);
                cashflowBalance.set("modifytime", new Date());
                objList.add(cashflowBalance);
            }
        }
        // Always reports success once the lists are filled.
        return true;
    }

    @Override
    protected void saveInitFlag(DynamicObject book) {
        book.set("isendinitcashflow", false);
        // The book is saved directly with isendinitcashflow cleared.
        BusinessDataWriter.save(book.getDataEntityType(), new Object[]{book});
    }
}
