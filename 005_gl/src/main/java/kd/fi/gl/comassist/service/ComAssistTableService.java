/*
 * Applies a common-assist scheme, a ComAssistTable of CommonAssist entries looked up by field key,
 * to the parts of a page: entity type properties, list fields, form controls, list and report
 * columns, filter columns and query filters. Fields and columns are matched to entries by keys
 * beginning with or containing comassist, usually through the part before the first dot. Matches
 * are retitled and retargeted through ComAssistService; non-matches are hidden or removed. The
 * filter builders use the values a user selected for each dimension and fall back to the ids
 * permitted by ComAssistService.getDataPermIds.
 */
package kd.fi.gl.comassist.service;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * desc: 物件表org的方法, 都放到这里来
 *
 */

public class ComAssistTableService {

    /**
     * desc: 修改Type
     * 即字段名不变,修改字段类型,和名称
     *
     * @param comAssistTable 通用核算方案
     * @param oldType        需要修改的Type
     * @return 修改后的Type
     */
    public static EntityType simpleModifyEntityType(ComAssistTable comAssistTable, EntityType oldType) {
        // Mutates oldType in place and returns it; for each assist, every field key starting with
        // the assist key is retargeted, and keys whose property is not found are skipped. oldType
        // must be a MainEntityType.
        comAssistTable.getCommonAssists().forEach(commonAssist ->
                ((MainEntityType) oldType).getAllFields().keySet().stream()
                        .filter(k -> k.startsWith(commonAssist.key))
                        .forEach(comAssistKey -> Optional.ofNullable(oldType.findProperty(comAssistKey))
                                .ifPresent(prop -> ComAssistService.modifyCommonAssistProp(commonAssist, prop))
                        ));
        return oldType;
    }

    public static EntityType modifyEntityType(ComAssistTable comAssistTable, EntityType oldType) {
        EntityType newType;
        try {
            // Works on a clone so the given type is left as it was; the clone's referenced-entity
            // version and sub-entity type cache are cleared before its properties are changed.
            newType = (EntityType) oldType.clone();
            ((MainEntityType) newType).clearRefEntityTypeVer();
            ((MainEntityType) newType).clearSubEntityTypecache();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a system-error KDException rather than returning the
            // unmodified type.
            throw new KDException(ex, BosErrorCode.systemError);
        }
        return simpleModifyEntityType(comAssistTable, newType);
    }

    public static List<ListField> modifyListFields(ComAssistTable comAssistTable, List<ListField> fields) {
        // Matches comassist anywhere in the key and looks up the text before the first dot, e.g.
        // comassist1.name looks up comassist1; keys with no entry are hidden. The same list is
        // returned, changed in place.
        fields.stream().filter(f -> f.getKey().contains("comassist")).forEach(f -> {
            Optional<CommonAssist> optionalCommonAssist = comAssistTable.getCommonAssist(f.getKey().split("\\.")[0]);
            if (optionalCommonAssist.isPresent()) {
                ComAssistService.modifyListField(optionalCommonAssist.get(), f);
            } else {
                f.setVisible(Boolean.FALSE);
            }
        });
        return fields;
    }

    /**
     * 初始化物件页面通用动态字段,仅在各个子表单
     *
     * @param comAssistTable 通用核算方案
     * @param view           对应IFormView
     */
    public static void modifyCommonAssistFields(ComAssistTable comAssistTable, IFormView view) {
        // Because && binds tighter than ||, this is true for a BillView or a FormView that is not
        // a ReportView, so report fields are never made mandatory.
        boolean isBillView = view instanceof BillView || view instanceof FormView && !(view instanceof ReportView);
        Function<Boolean, Boolean> function = isRequired -> isBillView && isRequired;
        modifyCommonAssistFields(comAssistTable, view, function);
    }

    public static void modifyCommonAssistFields(ComAssistTable comAssistTable, IFormView view, Function<Boolean, Boolean> isMustInput) {
        // With no visibility rule given, every assist in the scheme is shown.
        modifyCommonAssistFields(comAssistTable, view, isMustInput, isVisible -> true);
    }

    public static void modifyCommonAssistFields(ComAssistTable comAssistTable, IFormView view, Function<Boolean, Boolean> isMustInput, Function<Boolean, Boolean> isVisible) {
        // A mutable list is needed because visible keys are removed from it below.
        List<String> allComAssistKeys = view.getModel().getDataEntityType()
                .getAllFields().keySet().stream().filter(field -> field.startsWith("comassist"))
                .collect(Collectors.toList());   //不能为ImmutableList
        int comAssistKeysCount = allComAssistKeys.size();
        // Every comassist field is hidden first; only the scheme's assists are shown again.
        view.setVisible(false, allComAssistKeys.toArray(new String[0]));
        if (comAssistTable != null) {
            comAssistTable.getCommonAssists().forEach(commonAssist -> {
                //控件可能不存在
                Optional.ofNullable(view.getControl(commonAssist.key))
                        .map(BasedataEdit.class::cast)
                        .ifPresent(commonAssistEdit -> {
                            ComAssistService.modifyCommonAssistField(commonAssist, commonAssistEdit);
                            commonAssistEdit.setMustInput(isMustInput.apply(commonAssist.isRequired));
                        });
                Boolean isCurVisible = isVisible.apply(commonAssist.accheck);
                view.setVisible(isCurVisible, commonAssist.key); //显示的控件,把可以显示的控件从移除,最后隐藏不需要的控件
                if (isCurVisible) {
                    // Only keys shown are removed, so the list size tells whether any assist
                    // became visible.
                    allComAssistKeys.remove(commonAssist.key);
                }
            });
            if (view instanceof ReportView) {
                // showcomassist is shown when at least one key was removed, e.g. 4 keys with 1
                // shown gives 4 versus 3, so it is shown.
                view.setVisible(comAssistKeysCount != allComAssistKeys.size(),
                        "showcomassist"); //显示核算维度控件
            }
        } else {
            // Without a scheme, showcomassist is hidden only when the entity declares that field.
            if (view.getModel().getDataEntityType().getAllFields().keySet().stream().anyMatch((field) -> {
                return field.equals("showcomassist");
            })) {
                view.setVisible(false, new String[]{"showcomassist"});
            }
        }
    }

    /**
     * 注册F7过滤监听
     *
     * @param comAssistTable 通用核算方案
     * @param view           对应BillView
     */
    public static void registerF7Listener(ComAssistTable comAssistTable, BillView view) {
        // Unlike modifyCommonAssistFields there is no null check, so every assist key is expected
        // to have a BasedataEdit control on the view.
        comAssistTable.getCommonAssists().stream()
                .map(ca -> view.getControl(ca.key))
                .map(BasedataEdit.class::cast)
                .forEach(comAssistEdit -> comAssistEdit.addBeforeF7SelectListener(ComAssistService.F7Listener));
    }


    /**
     * 用于简单表单的列表类似页面
     *
     * @param comAssistTable 通用核算方案
     * @param columns        表单对应的Columns
     */
    public static void modifyListColumn(ComAssistTable comAssistTable, List<IListColumn> columns, Function<Boolean, Boolean> isVisible) {
        Set<IListColumn> toRemove = new HashSet<>(2);
        // Only ListColumn instances whose field key starts with comassist are touched; a column is
        // kept when its assist exists and passes isVisible on accheck.
        columns.stream()
                .filter(ListColumn.class::isInstance)
                .map(ListColumn.class::cast)
                .filter(c -> c.getFieldKey().startsWith("comassist"))
                .forEach(comAssistColumn -> {
                    if (comAssistTable != null) {
                        Optional<CommonAssist> optionalCommonAssist = comAssistTable.getCommonAssist(comAssistColumn.getFieldKey().split("\\.")[0]);
                        if (optionalCommonAssist.isPresent() && isVisible.apply(optionalCommonAssist.get().isAccheck())) {
                            ComAssistService.modifyListColumn(optionalCommonAssist.get(), comAssistColumn);
                        } else {
                            // Unmatched columns, and all comassist columns when the scheme is
                            // null, are both set invisible and dropped from the list.
                            comAssistColumn.setVisible(0);
                            toRemove.add(comAssistColumn);
                        }
                    } else {
                        comAssistColumn.setVisible(0);
                        toRemove.add(comAssistColumn);
                    }
                });
        // Removal happens after the stream ends because the stream is still iterating columns.
        columns.removeAll(toRemove);
    }


    /**
     * 按通用核算方案设置报表列的显示和标题
     *
     * @param comAssistTable 通用核算方案
     * @param columns        报表列
     */
    public static void modifyReportColumn(ComAssistTable comAssistTable, List<ReportColumn> columns) {
        // Requires a non-null scheme; columns not starting with comassist are left as they are.
        columns.forEach(column -> {
            String fieldKey = column.getFieldKey();
            if (fieldKey.startsWith("comassist")) {
                // Every occurrence of id is removed, e.g. comassist2id becomes comassist2.
                String comAssistKey = fieldKey.replace("id", "");
                Optional<CommonAssist> optionalCommonAssist = comAssistTable.getCommonAssist(comAssistKey);
                if (optionalCommonAssist.isPresent()) {
                    column.setHide(false);
                    column.setCaption(optionalCommonAssist.get().getLocaleName());
                } else {
                    column.setHide(true);
                }
            }
        });

    }


    /**
     * 这里把筛选控件单独做一层封装,是因为需要过滤显示语句块,以及实现过滤控件.
     *
     * @param comAssistTable 通用核算方案
     * @param view           列表View
     * @return 核算维度筛选控件
     */
    public static List<CommonFilterColumn> getCommonFilterColumns(ComAssistTable comAssistTable, ListView view, Function<Boolean, Boolean> isVisible) {
        // The entity type and context of the filter container filtercontainerap are shared by
        // every filter column built below.
        FilterContainer filterContainer = view.getControl("filtercontainerap");
        MainEntityType entityType = filterContainer.getEntityType();
        ControlContext controlContext = filterContainer.getContext();
        // An assist gets a column only when isVisible accepts its accheck and
        // CommonAssistUtil.showSpecifyFilter allows it for this bill form.
        return comAssistTable.getCommonAssists().stream()
                .filter(commonAssist -> isVisible.apply(commonAssist.isAccheck()) && CommonAssistUtil.showSpecifyFilter(commonAssist, view.getBillFormId()))
                .map(commonAssist -> ComAssistService.mapToCommonFilterColumn(commonAssist, entityType, view, controlContext))
                .collect(Collectors.toList());
    }

    /**
     * 用于生成 核算维度相关的 Filter
     *
     * @param comAssistTable 通用核算方案
     * @param permOrgs       权限组织
     * @param valueGetter    已选值获取
     * @param pkField        主键字段
     * @return 核算维度过滤条件
     */
    private static List<QFilter> getComAssistFilters(ComAssistTable comAssistTable, List<Long> permOrgs,
                                                     BiFunction<String, CommonAssist, Set<Long>> valueGetter,
                                                     Function<String, String> propGetter,
                                                     String pkField) {
        List<QFilter> res = new LinkedList<>();
        for (CommonAssist commonAssist : comAssistTable.getCommonAssists()) {
            // valueGetter receives pkField, so selected values are read in the same key space (id
            // or masterid) as the fallback permission ids.
            Set<Long> selectedValues = valueGetter.apply(pkField, commonAssist);
            if (CollectionUtils.isNotEmpty(selectedValues)) {
                res.add(new QFilter(propGetter.apply(commonAssist.key), "in", selectedValues));
            } else {
                // With nothing selected, permitted ids are used; when no permission rule exists,
                // no filter is added for that assist, so it does not restrict rows.
                ComAssistService.getDataPermIds(commonAssist, permOrgs, pkField)
                        .map(pks -> new QFilter(propGetter.apply(commonAssist.key), "in", pks))
                        .ifPresent(res::add);
            }
        }
        return res;
    }

    /**
     * 用于生成 核算维度相关的 Filter
     *
     * @param comAssistTable 通用核算方案
     * @param permOrgs       权限组织
     * @param propGetter     属性名获取
     * @param pkField        主键字段
     * @return 核算维度过滤条件
     */
    public static List<QFilter> getComAssistFilters(ComAssistTable comAssistTable, List<Long> permOrgs, FilterInfo filterInfo, Function<String, String> propGetter, String pkField) {
        return getComAssistFilters(comAssistTable, permOrgs, (field, comAssist) -> {
            DynamicObjectCollection dyos = filterInfo.getDynamicObjectCollection(comAssist.key);
            Set<Long> ids = new HashSet<>();
            if (CollectionUtils.isNotEmpty(dyos)) {
                // Each selected object contributes its pkField value; a missing or empty
                // collection gives an empty set, which triggers the permission fallback.
                ids = dyos.stream().map((o) -> o.getLong(field)).collect(Collectors.toSet());
            }
            return ids;
        }, propGetter, pkField);
    }

}
