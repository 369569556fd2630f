/*
 * Computes multi-local-currency exchange rates and debit/credit amounts for rows produced by a
 * voucher template. The constructor captures the voucher model and its enabled configs. The
 * collection overload of values() wraps each template row in an adapter that reads base fields
 * from the template's value setter, then copies each config's debit and credit amounts from the
 * entry. It sends all rows in one batch to IMulLocalEntryService and returns a table keyed by row
 * index and field key holding the resulting rates and amounts. The single-entry overload returns
 * null.
 */
package kd.fi.gl.formplugin.voucher.mc.tmpl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.business.service.voucher.mc.IMulLocalEntryService;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.VoucherEntryStore;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucher;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherEntry;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

public class MCTemplateRowBuilder implements IRowBuilder {

    private final IMCVoucher voucher;
    private final MulLocalConfig[] configs;


    /**
     * The voucher and its enabled configs are resolved once here, from the voucher's org and book
     * type, and every later values() call uses that same set.
     */
    public MCTemplateRowBuilder(TemplateVoucherContext ctx) {
        voucher = MCVoucherFormService.get(ctx.getVoucherEditView()).getMCVoucherModel();
        configs = MulLocalConfig.enabledConfigs(voucher.getOrgId(), voucher.getBookTypeId());
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        return null;
    }

    @Override
    public Table<Integer, String, Object> values(TemplateVoucherContext ctx, DynamicObjectCollection entries) {
        // With no enabled config there is nothing to compute, so an empty table is returned
        // without calling the entry service.
        if (configs.length == 0) {
            return HashBasedTable.create();
        }

        List<IVoucherEntry> entryList = new ArrayList<>(entries.size());
        int row = 0;
        for (DynamicObject entry : entries) {
            // row is the zero-based index into the template's value setter, and the adapter stores
            // it as seq row+1. For example, row 0 becomes seq 1.
            IVoucherEntry voucherEntry = new VoucherEntryValueSetterAdapter(ctx.getValueSetter(), row);
            for (MulLocalConfig config : configs) {
                voucherEntry.setBigDecimal(config.getDebitField(), entry.getBigDecimal(config.getDebitField()));
                voucherEntry.setBigDecimal(config.getCreditField(), entry.getBigDecimal(config.getCreditField()));
            }
            entryList.add(voucherEntry);
            row++;
        }
        // All rows are sent as a single VoucherEntries batch for this voucher.
        List<VoucherEntries<IMCVoucherEntry>> results = IMulLocalEntryService.get().updateByEntries(
                Collections.singletonList(new VoucherEntries(voucher, entryList)));

        Table<Integer, String, Object> table = TreeBasedTable.create();
        for (VoucherEntries<IMCVoucherEntry> result : results) {
            for (IMCVoucherEntry entry : result.getEntries()) {
                // Seq is one-based, so subtracting 1 maps each result back to the adapter's row
                // index. For example, seq 3 writes to table row 2.
                row = entry.getSeq() - 1;
                for (MulLocalConfig config : configs) {
                    table.put(row, config.getExRateField(), entry.getMCExRate(config));
                    table.put(row, config.getDebitField(), entry.getMCDebitAmount(config));
                    table.put(row, config.getCreditField(), entry.getMCCreditAmount(config));
                }
            }
        }
        return table;
    }

    /**
     * Fills a VoucherEntryStore from one template row: currency, entrydc, ebizdate and the local
     * and original debit/credit amounts come from the value setter, and values() sets the
     * per-config amounts afterwards.
     */
    private static class VoucherEntryValueSetterAdapter extends VoucherEntryStore implements IVoucherEntry {

        private static final long serialVersionUID = 9185918334305566057L;

        private VoucherEntryValueSetterAdapter(TableValueSetter valueSetter, int row) {
            setSeq(row + 1);
            setCurrencyId((Long) valueSetter.get("currency", row));
            setEntryDC((String) valueSetter.get("entrydc", row));
            setBizDate((Date) valueSetter.get("ebizdate", row));
            setDebitLocAmt((BigDecimal) valueSetter.get("debitlocal", row));
            setCreditLocAmt((BigDecimal) valueSetter.get("creditlocal", row));
            setDebitOriAmt((BigDecimal) valueSetter.get("debitori", row));
            setCreditOriAmt((BigDecimal) valueSetter.get("creditori", row));
        }
    }
}
