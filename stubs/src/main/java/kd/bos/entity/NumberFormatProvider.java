// Stand-in for the platform type kd.bos.entity.NumberFormatProvider: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AmountPrecision;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;

public class NumberFormatProvider {
    private List<FmtField> fmtFields = new ArrayList<>();
    private DynamicObjectCollection rows;

    public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection rows) {
        this.fmtFields = fmtFields;
        this.rows = rows;
    }

    public List<FmtField> getFmtFields() { return fmtFields; }
    public void setFmtFields(List<FmtField> fmtFields) { this.fmtFields = fmtFields; }
    public DynamicObjectCollection getRows() { return rows; }
    public void setRows(DynamicObjectCollection rows) { this.rows = rows; }

    public NumberPrecision getFormatPrecision(String fieldKey, DynamicObject row) {
        for (FmtField f : fmtFields) {
            if (!fieldKey.equals(f.getFieldKey())) {
                continue;
            }
            DynamicObject r = row != null ? row : (rows == null || rows.isEmpty() ? null : rows.get(0));
            Object cur = r == null || f.getControlFieldKey() == null || f.getControlFieldKey().isEmpty() ? null : r.get(f.getControlFieldKey());
            if (cur instanceof DynamicObject) {
                DynamicObject c = (DynamicObject) cur;
                return new AmountPrecision(c.getInt("amtprecision"), c.getString("sign"), false, null, null);
            }
            if (f.getFieldProp() instanceof DecimalProp) {
                return new NumberPrecision(((DecimalProp) f.getFieldProp()).getScale(), null, false, null);
            }
        }
        return null;
    }
}
