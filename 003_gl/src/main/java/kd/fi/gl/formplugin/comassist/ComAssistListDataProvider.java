/*
 * Supplies the entity type and list fields for a bill list whose columns change when a common
 * assist table applies. When a view is present, both are passed through ComAssistTableService for
 * the table chosen from the view's organization and book type filter values. When no table
 * applies, they are returned unchanged. Missing filter values fall back to defaults kept in the
 * page cache under "initorg" and "initbt". The book type default is looked up from the default
 * organization, so that one is resolved first. Without a view, both overrides defer to the base
 * provider.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

public class ComAssistListDataProvider extends ListDataProvider {
    /**
     * Null when built with the no-argument constructor; getEntityType and getListFields fall back
     * to base behaviour in that case, while the helper methods below use it directly.
     */
    private final IFormView view;

    public ComAssistListDataProvider(IFormView view) {
        this.view = view;
    }

    public ComAssistListDataProvider() {
        this.view = null;
    }

    @Override
    public EntityType getEntityType() {
        if (view == null) {
            return super.getEntityType();
        }
        EntityType originalType = super.getEntityType();
        // When a table applies, the modified type is stored through setEntityType so later calls
        // on the provider see it; otherwise the original type is stored back.
        EntityType newEntityType = getCommonAssistTable(originalType.getName())
                .map(table -> ComAssistTableService.modifyEntityType(table, originalType))
                .orElse(originalType);

        this.setEntityType(newEntityType);
        return newEntityType;
    }

    public String getEntityId() {
        // Takes the entity id from the "billlistap" list control rather than from the entity type,
        // so it needs a view.
        return ((BillList) this.view.getControl("billlistap")).getEntityId();
    }

    @Override
    public List<ListField> getListFields() {
        if (view == null) {
            return super.getListFields();
        }
        List<ListField> listFields = super.getListFields();
        String entity = getEntityId();

        //已设置通用辅助核算表的情况下，进行字段的替换
        return getCommonAssistTable(entity).map(
                        commonAssistTable ->
                                ComAssistTableService.modifyListFields(commonAssistTable, listFields))
                .orElse(listFields);
    }

    protected Optional<ComAssistTable> getCommonAssistTable(String entity) {
        // Returns empty at once when the common assist feature is off, so no filter or default
        // lookups run.
        if (!CommonAssistUtil.isCommonAssistEnabled()) {
            return Optional.empty();
        }
        //ThreadCache
        return ThreadCache.get(getClass().getName() + ".getCommonAssistTable_", () -> {
            List<Long> orgIdList = getOrgIds(entity);
            List<Long> bookTypeIdList = getBookTypeIds(entity);
            return ComAssistTable.tryGetMaxComAssist(new HashSet<>(orgIdList), new HashSet<>(bookTypeIdList));
        }, true);
    }

    protected Long getDefaultOrgID() {
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initorg")).orElse("0"));
        // A cached 0 means no default yet: org ids come from the combo items the user may view for
        // this entity, GlFormUtil picks one, and 0 is stored when none is found, so the next call
        // tries again.
        if (defaultOrg == 0) {
            //过滤条件不存在核算组织时，从有查看权限的核算组织中取默认核算组织
            List<Long> orgList = AccSysUtil.getAcctOrgComboItem(getEntityId(), false, PermissonType.VIEW).stream()
                    .map(e -> Long.parseLong(e.getValue()))
                    .collect(Collectors.toList());
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            view.getPageCache().put("initorg", defaultOrg + "");
        }
        return defaultOrg;
    }

    protected Long getDefaultBookTypeID() {
        long defaultOrg = Long.parseLong(Optional.ofNullable(view.getPageCache().get("initbt")).orElse("0"));
        // Book types are listed per organization, so the default org is resolved first; the first
        // combo entry wins, e.g. entries 12 and 15 give 12, and 0 is stored when the list is
        // empty.
        if (defaultOrg == 0) {
            //已有逻辑，业务账簿需要根据核算组织过滤，所以需要获取核算组织再获取默认值
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(getDefaultOrgID()).stream()
                    .mapToLong(e -> Long.parseLong(e.getValue()))
                    .findFirst()
                    .orElse(0L);
            view.getPageCache().put("initbt", defaultOrg + "");
        }
        return defaultOrg;
    }

    protected List<Long> getOrgIds(String entity) {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
        // The raw filter values are saved under "alluseorg" as JSON before the fallback, so an
        // empty filter stores an empty array there.
        view.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        // An empty filter yields a one-element list holding the default org.
        return filterValues.size() == 0 ? Collections.singletonList(getDefaultOrgID()) : filterValues;
    }

    protected List<Long> getBookTypeIds(String entity) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
        return filterValues.size() == 0 ? Collections.singletonList(getDefaultBookTypeID()) : filterValues;
    }

    /**
     * Single-value variant: with several filtered orgs the first in list order is returned, e.g.
     * [101, 205] gives 101.
     */
    protected Long getOrgID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item1);
        view.getPageCache().put("alluseorg", JSONObject.toJSONString(filterValues));
        return filterValues.size() == 0 ? getDefaultOrgID() : filterValues.get(0);
    }

    protected Long getBookTypeID(String entity) {
        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), FieldConfig.getOrgAndBookTypeFieldKey(entity).item2);
        // An empty filter gives the default book type, otherwise the first filtered one.
        return filterValues.size() == 0 ? getDefaultBookTypeID() : filterValues.get(0);
    }

    public IFormView getView() {
        return view;
    }

}
