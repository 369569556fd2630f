/*
 * Turns a template voucher's entry rows into one TableValueSetter by running a list of row
 * builders in a fixed order. Each factory receives the TemplateVoucherContext and creates a fresh
 * IRowBuilder on every build. Each builder returns a table keyed by row index and field name, and
 * its cells are copied into the same setter, so a field set by a later builder is set after an
 * earlier one. The context's view must be set before building, because several factories and
 * builders read from it. The setter is stored on the context before any builder runs.
 */
package kd.fi.gl.formplugin.voucher.template;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowStatusManager;
import kd.fi.gl.formplugin.voucher.template.impl.AmountFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.BaseDataFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.BizDateFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CashFlowFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CommonAssistFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.CommonFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.ExpireDateFieldBuilder;
import kd.fi.gl.formplugin.voucher.template.impl.ExtFieldBuilder;

public class EntriesBuilder {
    /**
     * Static and shared by every build; the static block adds eight factories. Factories run on
     * each build, so values such as the local-set flag and the account table are read at build
     * time.
     */
    private static final List<Function<TemplateVoucherContext, IRowBuilder>> BUILDER_FACTORY_LIST = new ArrayList<>(7);

    private static final String VOUCHERENTITY = "voucherentity";

    static {
        BUILDER_FACTORY_LIST.add(ctx -> new CommonFieldBuilder()); // 常规字段
        BUILDER_FACTORY_LIST.add(ctx -> new BizDateFieldBuilder()); // 业务日期--分录上
        BUILDER_FACTORY_LIST.add(ctx -> new BaseDataFieldBuilder()); // 分录基础资料
        BUILDER_FACTORY_LIST.add(AmountFieldBuilder::new);   // 金额
        BUILDER_FACTORY_LIST.add(ctx -> new CashFlowFieldBuilder(ctx.getVoucherEditView()
                .getService(VoucherEditCashFlowStatusManager.class).isLocalSet())); // 现金流量

        BUILDER_FACTORY_LIST.add(ctx -> new ExpireDateFieldBuilder());  // 有效期

        BUILDER_FACTORY_LIST.add(ctx -> new CommonAssistFieldBuilder(ComAssistTable.get(ctx.getVoucherEditView()
                .getValueGetter().getAccountTableId()).getAllCommonAssistKeys().toArray(new String[0]))); // 通用辅助项

        BUILDER_FACTORY_LIST.add(ctx -> new ExtFieldBuilder());   // 扩展字段
    }

    /**
     * 注册builder到工厂类中
     *
     * @param builder 要注册的builder
     */
    public static void register(Function<TemplateVoucherContext, IRowBuilder> builder) {
        // Appends to the end, so a registered builder runs after all built-in ones.
        BUILDER_FACTORY_LIST.add(builder);
    }

    /**
     * 构建模板凭证的分录
     *
     * @param ctx 构建凭证时的上下文信息
     * @return 返回分录值设置对象
     */
    public static TableValueSetter buildValueSetter(TemplateVoucherContext ctx) {
        // Builders are created anew per call, in list order.
        List<IRowBuilder> builders = BUILDER_FACTORY_LIST.stream().map(x -> x.apply(ctx)).collect(Collectors.toList());
        TableValueSetter valueSetter = new TableValueSetter();
        ctx.setValueSetter(valueSetter);
        // The row index each builder returns is the entry's position in this collection, so all
        // builders agree on rows.
        DynamicObjectCollection entries = ctx.getTemplateVoucher().getDynamicObjectCollection(VOUCHERENTITY);
        for (IRowBuilder builder : builders) {
            Table<Integer, String, Object> values = builder.values(ctx, entries);
            for (Table.Cell<Integer, String, Object> cell : values.cellSet()) {
                // The setter is filled by field name, value and row index.
                valueSetter.set(cell.getColumnKey(), cell.getValue(), cell.getRowKey());
            }
        }
        return valueSetter;
    }
}
