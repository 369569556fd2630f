/*
 * Makes the gl_assgrprelation list depend on one chosen create org. setFilter removes the
 * createorg condition from the filter event, caches its org id in the page cache, and replaces it
 * with an id filter from GLUtil.getAssgrRelaPKByOrg; without an org condition, the list is forced
 * empty and an error is shown. The cached id is read later when a record is opened, passed as
 * createOrg, and before delete, passed as the deleteOrg option; both are cancelled when it is 0,
 * so setFilter must have run first. The filter panel limits createorg choices to orgs from
 * AccSysUtil and sets a default.
 */
package kd.fi.gl.formplugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AssgrpRelationList extends AbstractListPlugin {
    /**
     * 基础资料标识id
     */
    private static final String GL_ASSGRPRELATION = "gl_assgrprelation";
    /**
     * 创建组织字段名前缀，用于识别创建组织过滤条件
     */
    private static final String CREATEORG_PREFIX = "createorg";
    private static final String DELETE = "delete";
    private static final String SELECT_CREATE_ORG_ID = "select_create_org_id";
    private static final String PARAM_CREATE_ORG = "createOrg";
    private static final String OPTION_DELETE_ORG = "deleteOrg";
    /**
     * An always-false condition, used to return no rows.
     */
    private static final String ILLEGA_FILTER_EXP = "1 != 1";

    @Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        //获取过滤条件
        QFilter orgFilter = removeCreateOrgFilter(e);
        //过滤条件不存在
        if (orgFilter == null) {
            // Caching 0 makes later record opens and deletes stop until an org is chosen.
            addIllegalFilter(e);
            setOrgIdToCache(0L);
            showMessage();
        } else {
            long orgId = getOrgId(orgFilter);
            addIdFilter(e, orgId);
        }
    }

    /**
     * 移除创建组织过滤条件，并返回。主组织过滤条件无论是否为创建组织都会被移除。
     *
     * @param e 过滤事件
     * @return 创建组织过滤条件
     */
    private QFilter removeCreateOrgFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null ) {
            // Matched by substring, so any property containing "createorg" counts, such as
            // createorg.id.
            if (mainOrgQFilter.getProperty().contains(CREATEORG_PREFIX)) {
                e.setMainOrgQFilter(null);
                return mainOrgQFilter; //createorg主体特殊处理
            } else {
                // A main org filter on another property is dropped without being returned.
                e.setMainOrgQFilter(null);
            }
        }
        //普通创建组织的处理
        Iterator<QFilter> filterIter = e.getQFilters().iterator();
        while (filterIter.hasNext()) {
            QFilter qFilter = filterIter.next();
            if (qFilter.getProperty().contains(CREATEORG_PREFIX)) {
                filterIter.remove();
                return qFilter;
            }
        }
        return null;
    }

    private void showMessage() {
        this.getView().showErrorNotification(ResManager.loadKDString("请选择创建组织。", "AssgrpRelationList_0", "fi-gl-formplugin", new Object[0]));
    }

    private void addIllegalFilter(SetFilterEvent e) {
        e.getQFilters().add(QFilter.of(ILLEGA_FILTER_EXP));
    }

    private void addIdFilter(SetFilterEvent e, long orgId) {
        List<Object> relationIdList = GLUtil.getAssgrRelaPKByOrg(orgId);
        e.getQFilters().add(new QFilter("id", "in", relationIdList));
    }

    /**
     * 获取过滤条件的值
     *
     * @param orgFilter 组织过滤条件
     * @return 组织id
     */
    private long getOrgId(QFilter orgFilter) {
        Object value = orgFilter.getValue();
        long orgId = 0L;
        if (value instanceof Long || value instanceof Integer) {
            orgId = Long.parseLong(value.toString());
        } else if (value instanceof Collection ) {
            Collection<Object> valueColl = (Collection<Object>) value;
            Optional<Object> first = valueColl.stream().findFirst();
            if (first.isPresent()&& first.get() instanceof Long ) {
                orgId = Long.parseLong(first.get().toString());
            }
        }
        setOrgIdToCache(orgId);
        return orgId;
    }

    private void setOrgIdToCache(long orgId) {
        this.getPageCache().put(SELECT_CREATE_ORG_ID, String.valueOf(orgId));
    }

    private long getOrgIdFromCache() {
        String orgCache = this.getPageCache().get(SELECT_CREATE_ORG_ID);
        // A missing or blank cache entry reads as 0, meaning no org chosen.
        return StringUtils.isBlank(orgCache) ? 0L : Long.parseLong(orgCache);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field.startsWith(CREATEORG_PREFIX)) {
            // The field's own filters are cleared so only the permitted-org filter applies.
            args.getQfilters().clear();
            args.addCustomQFilter(this.getCreateOrgF7Filter());
        }
    }

    /**
     * 获取f7选择数据的idQFilter
     *
     * @return QFilter
     */
    private QFilter getCreateOrgF7Filter() {
        // Org ids from AccSysUtil for this entity with view permission.
        List<Long> orgPkList = AccSysUtil.getAcctOrgPkList(GL_ASSGRPRELATION, Boolean.TRUE, PermissonType.VIEW);
        return new QFilter("id", "in", orgPkList);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().startsWith(CREATEORG_PREFIX)) {
                CommonFilterColumn commFilter = (CommonFilterColumn) column;
                // The org currently set in the custom filter is passed along when building the
                // combo items.
                Long customFilterOrgId = GLUtil.getCustomFilterId(this.getView(), "createorg.id");
                List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem(GL_ASSGRPRELATION, Boolean.TRUE, PermissonType.VIEW, Collections.singletonList(customFilterOrgId));
                commFilter.setComboItems(comboItems);
                // 设置创建组织默认值：有值且权限范围内-取此值；无值 或 不在权限范围内 取第一个值。
                Long defaultOrgId = AccSysUtil.getDefaultOrgId(((ListView) this.getView()).getBillFormId(), false, PermissonType.VIEW);
                // The default from AccSysUtil is used only if it is among the combo items,
                // otherwise the first item; an imicdimension_bos_org custom parameter, when
                // non-empty, overrides both.
                if (AccSysUtil.getAllOrgIdByComboItems(comboItems).contains(defaultOrgId)) {
                    commFilter.setDefaultValue(String.valueOf(defaultOrgId));
                } else if (!comboItems.isEmpty()) {
                    commFilter.setDefaultValue(comboItems.get(0).getValue());
                }
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String orgId = (String) showParameter.getCustomParam("imicdimension_bos_org");
                if (StringUtils.isNotEmpty(orgId)) {
                    commFilter.setDefaultValue(orgId);
                }
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        long orgId = getOrgIdFromCache();
        // With no cached org, opening is cancelled, though the parameter below is still set.
        if (orgId == 0) {
            showMessage();
            e.setCancel(true);
        }
        BillShowParameter billParam = e.getParameter();
        // The edit form reads this as createOrg to fill a new record and to compare with a loaded
        // one.
        billParam.setCustomParam(PARAM_CREATE_ORG, orgId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (DELETE.equals(operateKey)) {
            long orgId = getOrgIdFromCache();
            if (orgId == 0) {
                showMessage();
                args.setCancel(true);
            }
            // The org id goes to the delete operation as a string option, even when 0 and the
            // operation is cancelled.
            op.getOption().setVariableValue(OPTION_DELETE_ORG, String.valueOf(orgId));
        }
    }
}
