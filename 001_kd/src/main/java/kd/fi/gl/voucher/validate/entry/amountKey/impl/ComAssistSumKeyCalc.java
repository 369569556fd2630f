/*
 * Keys each entry by the values it holds for the common assist dimensions that the account table
 * marks as balanced, so that each distinct combination of values balances on its own. Both calc
 * overloads read the same assist list in the same order, and a value that is not set becomes 0.
 * Keys compare by their value lists only, and getDescription turns a key back into text through
 * the context's assist name cache.
 */
package kd.fi.gl.voucher.validate.entry.amountKey.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;

/**
 * 按需平衡的公共维度取值分别借贷平衡
 */
public class ComAssistSumKeyCalc implements ISumKeyCalc<ComAssistSumKeyCalc.ComAssistKey> {

    public static class ComAssistKey implements ISumKey {

        /** 需平衡的公共维度及分录上的取值（0 为未录入） */
        private final List<CommonAssist> assists;
        private final List<Long> values;

        ComAssistKey(List<CommonAssist> assists, List<Long> values) {
            this.assists = assists;
            this.values = values;
        }

        @Override
        public String getDescription(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
            StringBuilder sb = new StringBuilder();
            // Pairs assists and values by index, so both lists need the same length and order;
            // calc ensures this by adding one value per assist.
            for (int i = 0; i < assists.size(); i++) {
                CommonAssist assist = assists.get(i);
                long value = values.get(i);
                // A value of 0 means not entered and is shown as a localized empty label. Any
                // other value is looked up under valueSource, a comma and the value; for example,
                // source s with value 42 is looked up as "s,42".
                String valueName = value == 0L ? ResManager.loadKDString("空", "ComAssistSumKeyCalc_1", GLApp.instance.oppluginModule())
                        : voucherContext.getAssistValueNameCache().get(assist.valueSource + "," + value);
                sb.append(String.format(ResManager.loadKDString("公共维度%1$s：%2$s，", "ComAssistSumKeyCalc_0",
                        GLApp.instance.oppluginModule()), assist.name, valueName));
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Only the value lists are compared, so two keys whose values are both [5, 0] are
            // equal whatever assist list each one holds.
            return o instanceof ComAssistKey && values.equals(((ComAssistKey) o).values);
        }

        @Override
        public int hashCode() {
            return Objects.hash(values);
        }
    }

    @Override
    public ComAssistKey calc(VchEntryWrapper vchEntryWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<CommonAssist> assists = vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssists();
        List<Long> values = new ArrayList<>(assists.size());
        for (CommonAssist assist : assists) {
            values.add(vchEntryWrapper.getLong(GLField.id_(assist.key)));
        }
        return new ComAssistKey(assists, values);
    }

    @Override
    public ComAssistKey calc(VoucherRowWrapper vchRowWrapper, VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        List<CommonAssist> assists = vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssists();
        List<Long> values = new ArrayList<>(assists.size());
        for (CommonAssist assist : assists) {
            Long value = vchRowWrapper.getRow().getLong(assist.key);
            // A null column on the row is stored as 0, which matches the not-entered value that
            // getDescription checks for.
            values.add(value == null ? 0L : value);
        }
        return new ComAssistKey(assists, values);
    }
}
