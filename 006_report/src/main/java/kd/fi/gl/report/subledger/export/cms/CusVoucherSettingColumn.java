/*
 * Adds one text column for each custom field setting held by the query context, and fills those
 * columns only on voucher rows. enable switches the columns off when the settings are absent or
 * empty. getFields, getVoucherSelectors and fillVoucherRow all walk the same settings list.
 * Because of that, the declared column, the selected voucher property and the filled cell always
 * share the setting's field name.
 */
package kd.fi.gl.report.subledger.export.cms;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * The voucher fields that the report's field setting adds to the sub-ledger: each setting names
 * the output column and the voucher property shown in it. Only voucher rows carry them.
 */
public class CusVoucherSettingColumn extends SubLedgerColumnManager {

    private List<ReportFieldSettingVo> settings() {
        return context.getCusFieldSettingVos();
    }

    @Override
    public List<Field> getFields() {
        List<Field> res = new LinkedList<>();
        // Every custom column is declared as a string, whatever the property's own type, which is
        // why fillVoucherRow stores toString values.
        settings().forEach(vo -> res.add(new Field(vo.getField(), DataType.StringType)));
        return res;
    }

    @Override
    public void addDimensionFields(List<String> theirs) {
    }

    @Override
    public boolean enable(FilterInfo filterInfo) {
        List<ReportFieldSettingVo> vos = SubLedgerQueryContext.getCurrent().getCusFieldSettingVos();
        return vos != null && !vos.isEmpty();
    }

    @Override
    public Set<String> getVoucherSelectors() {
        Set<String> res = super.getVoucherSelectors();
        // Each selector is the setting's field mark followed by its field name as the alias.
        // fillVoucherRow reads the value back under that alias with sourceRow.get(field).
        settings().forEach(vo -> res.add(vo.getFieldMark() + " " + vo.getField()));
        return res;
    }

    @Override
    protected void fillVoucherRow(Row sourceRow, SubLedgerRow newRowToFill) {
        RowMeta rowMeta = newRowToFill.getRowMeta();
        for (ReportFieldSettingVo vo : settings()) {
            Object value = sourceRow.get(vo.getField());
            // A null source value stays null rather than becoming the text "null". Opening and
            // year rows leave these cells unset, because only fillVoucherRow is overridden.
            newRowToFill.setValue(rowMeta.getFieldIndex(vo.getField()), value == null ? null : value.toString());
        }
    }
}
