/*
 * Decides which main and supplementary cash-flow items and amounts each template entry carries
 * over. The choice depends on the account's kind and the direction flag given at construction. The
 * batch override skips all rows unless the template's stored direction matches the current one.
 * Within a row, ids and amounts start at 0, so an entry that fails a rule has all five fields
 * written as zero.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 主、次现金流量相关字段值
 */
public class CashFlowFieldBuilder implements IRowBuilder {
    /**
     * 是否本方指定现金流量
     */
    private final boolean localSet;

    /**
     * Built by EntriesBuilder from VoucherEditCashFlowStatusManager.isLocalSet at build time.
     */
    public CashFlowFieldBuilder(boolean localSet) {
        this.localSet = localSet;
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        DynamicObject mainCfItem = entry.getDynamicObject("maincfitem");
        DynamicObject suppCfItem = entry.getDynamicObject("suppcfitem");
        long mainCfAssgrpId = 0, mainCfId = 0, suppCfId = 0;
        BigDecimal mainCfAmount = BigDecimal.ZERO, suppCfAmount = BigDecimal.ZERO;
        DynamicObject accDyn = entry.getDynamicObject("account");
        boolean isBudgetType = accDyn != null && AccountType.isBudgetType(accDyn.getLong("accounttype_id"));
        boolean isCashAccount = GLUtil.isCashAcct(accDyn);
        boolean isPLAccount = GLUtil.isPLAcct(accDyn);
        // 允许指定现金流量时才处理现金流量相关字段
        if (CashFlowItemHelper.permitDesignCashflow(ctx.getVoucherEditView().getVoucherEditModel())) {
            // Budget accounts never keep a main item; a supplementary item alone is possible only
            // for non-budget accounts.
            if (mainCfItem == null || isBudgetType) {
                // 不设置主现金流量
                if (suppCfItem != null && !isBudgetType) {
                    // 本方指定时需为损益科目，对方指定时需为非现金、非损益科目
                    if (localSet && isPLAccount || (!localSet && (!isCashAccount && !isPLAccount))) {
                        // 仅设置次现金流
                        suppCfId = suppCfItem.getLong("id");
                        suppCfAmount = entry.getBigDecimal("suppcfamount");
                    }
                }
            } else if (localSet && isCashAccount || (!localSet && !isCashAccount)) {
                // 主-现金流量
                mainCfId = mainCfItem.getLong("id");
                mainCfAmount = entry.getBigDecimal("maincfamount");
                mainCfAssgrpId = entry.getLong("maincfassgrp.id");

                boolean isDealactivity = mainCfItem.getBoolean("isdealactivity");
                // 次-现金流量判断
                if (suppCfItem != null && (localSet && isDealactivity ||
                        (!localSet && ((isPLAccount && !isDealactivity) || (!isPLAccount && isDealactivity))))) {
                    suppCfId = suppCfItem.getLong("id");
                    suppCfAmount = entry.getBigDecimal("suppcfamount");
                }
            }
        }

        Map<String, Object> result = new HashMap<>(8);
        result.put("maincfitem", mainCfId);
        result.put("maincfamount", mainCfAmount);
        result.put("suppcfitem", suppCfId);
        result.put("suppcfamount", suppCfAmount);
        result.put("maincfassgrp", mainCfAssgrpId);
        return result;
    }

    @Override
    public Table<Integer, String, Object> values(TemplateVoucherContext ctx, DynamicObjectCollection entries) {
        // 仅当模板凭证的现金流量指定方向与当前一致时才取值
        if (this.localSet == TmplVchCashFlowDCEnum.isLocalSet(ctx.getTemplateVoucher().getString("cfdc"))) {
            return IRowBuilder.super.values(ctx, entries);
        }
        return TreeBasedTable.create();
    }
}
