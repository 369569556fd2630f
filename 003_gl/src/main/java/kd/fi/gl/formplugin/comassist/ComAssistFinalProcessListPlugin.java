/*
 * Shows or hides the comassist columns of a bill list, using the ComAssistTable obtained by the
 * parent list plugin. A column stays visible only when its common assist exists and is marked
 * balanced. The columns are set before they are created, and the user's saved column settings are
 * adjusted before binding. setFilter widens each comassist filter so it also matches empty values,
 * then adds data permission filters for the balanced assists.
 */
package kd.fi.gl.formplugin.comassist;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.GLUtil;

public class ComAssistFinalProcessListPlugin extends CommonAssistListPlugin {
    /**
     * A name filter with this compare operator is not widened with the empty-or-missing condition.
     */
    private static final String NOT_NULL_CP = "is not null";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();
        // Keeps only ListColumn entries whose field key starts with "comassist".
        List<ListColumn> comAssistListColumnList = args.getListColumns().stream().filter(ListColumn.class::isInstance).map(ListColumn.class::cast).filter(column -> column.getFieldKey().startsWith("comassist")).collect(Collectors.toList());
        if (commonAssistTable.isPresent()) {
            comAssistListColumnList.forEach(comAssistColumn -> {
                // The part before the first dot is the assist key, so "comassist1.name" looks up
                // "comassist1".
                Optional<CommonAssist> commonAssist = commonAssistTable.get().getCommonAssist(comAssistColumn.getFieldKey().split("\\.")[0]);
                if (commonAssist.isPresent() && commonAssist.get().isBalanced) {
                    ComAssistService.modifyListColumn(commonAssist.get(), comAssistColumn);
                } else {
                    comAssistColumn.setVisible(ControlVisible.hide.value);
                }
            });
        } else {
            //隐藏所有常用辅助项
            comAssistListColumnList.forEach(comAssistColumn -> comAssistColumn.setVisible(ControlVisible.hide.value));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();
        if (e.getSource() instanceof BillList) {
            List<ListColumn> comAssistListColumnList = ((BillList) e.getSource()).getShowListColumns().stream().filter(ListColumn.class::isInstance).map(ListColumn.class::cast).filter(column -> column.getFieldKey().startsWith("comassist")).collect(Collectors.toList());
            if (commonAssistTable.isPresent()) {
                comAssistListColumnList.forEach(comAssistColumn -> {
                    Optional<CommonAssist> commonAssist = commonAssistTable.get().getCommonAssist(comAssistColumn.getFieldKey().split("\\.")[0]);
                    // 用户选择的常用辅助项的自定义设置
                    Optional<Map<String, Object>> userConfigColumnSettings = Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
                    // For shown columns, putIfAbsent keeps a visible value the user already saved.
                    // For hidden columns, any saved visible value is overwritten.
                    int visible = commonAssist.isPresent() && commonAssist.get().isBalanced ? ControlVisible.show.value : ControlVisible.hide.value;
                    if (visible == ControlVisible.show.value) {
                        //单据模板设置了常用辅助项时visible:true
                        userConfigColumnSettings.ifPresent(config -> config.putIfAbsent("visible", ControlVisible.show.value));
                    } else {
                        userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
                    }
                });
            } else {
                //隐藏所有常用辅助项
                comAssistListColumnList.forEach(comAssistColumn -> {
                    Optional<Map<String, Object>> userConfigColumnSettings = Optional.ofNullable(comAssistColumn.getUserConfigColumnSettings());
                    userConfigColumnSettings.ifPresent(config -> config.put("visible", ControlVisible.hide.value));
                });
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        final List<QFilter> qFilters = e.getQFilters();
        for (final QFilter qFilter : qFilters) {
            final String property = qFilter.getProperty();
            if (property.contains("comassist")) {
                // Name filters, except "is not null", also match empty or missing values. Every
                // other comassist filter also matches null, so bills without a value are not
                // dropped.
                if (property.contains("name") && !qFilter.getCP().equals(NOT_NULL_CP)) {
                    qFilter.or(QFilter.emptyOrNotExists(property));
                } else {
                    qFilter.or(new QFilter(property, "=", null));
                }
            }
        }
        getCommonAssistTable().ifPresent(x -> x.getBalancedCommonAssists().forEach(comAssist -> {
            //用户过滤方案中已选择常用辅助项的数据权限则不重复添加
            if (CollectionUtils.isEmpty(GLUtil.getCustomFilterIds(getView(), comAssist.key + ".id"))) {
                // When permitted ids are returned, rows must hold one of them in the assist field
                // or have it null.
                ComAssistService.getDataPermIds(comAssist, getOrgID(), "id")
                        .ifPresent(ids -> e.getQFilters()
                                .add(new QFilter(getComAssistFilterField(comAssist), "in", ids)
                                        .or(new QFilter(getComAssistFilterField(comAssist), "=", null))));
            }
        }));
    }

    private String getComAssistFilterField(CommonAssist commonAssist) {
        String billFormId = ((IListView) getView()).getBillFormId();
        String comAssistKey = commonAssist.key;
        // The path depends on the bill. gl_autotrans reaches the assist through autotransentry and
        // fbasedataid. On gl_voucheramortacheme, comassist1 is addressed directly and the other
        // keys through entryentity. All other bills go through fbasedataid on the assist key.
        switch (billFormId) {
            case "gl_autotrans":
                return "autotransentry" + "." + comAssistKey + ".fbasedataid.id";
            case "gl_voucheramortacheme":
                if ("comassist1".equals(comAssistKey)) {
                    return comAssistKey + ".id";
                } else {
                    return "entryentity" + "." + comAssistKey + ".id";
                }
            default:
                return comAssistKey + ".fbasedataid.id";
        }
    }
}
