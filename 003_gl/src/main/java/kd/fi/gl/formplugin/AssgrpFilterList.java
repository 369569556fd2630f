/*
 * Configures the list of dimension-value ranges so the organization filter only offers
 * organizations the user may view, and keeps the selected organization in the page cache under
 * orgid. The edit form reads that cached value from its parent view when a record is created. When
 * importdata is clicked, the value is copied into the distributed cache under user id plus formId,
 * and closing the list removes that entry. A new operation with no cached organization only shows
 * a tip.
 */
package kd.fi.gl.formplugin;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

public class AssgrpFilterList extends AbstractListPlugin
{
	/**
	 * Permission form key passed to AccSysUtil when building the organization lists.
	 */
	private static final String K = "gl_assgrpfilter";

	private DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.accSys);

	private static final String formId = "gl_assistfilter";// 页面标识

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();

		// For org fields, the framework's filters are cleared and replaced with the ids the user
		// may view.
		if (field.startsWith("org.")) {
			List<Long> pkSet = AccSysUtil.getAcctOrgPkList(K, false, PermissonType.VIEW);
			args.getQfilters().clear();
			// 自定义组织
			args.addCustomQFilter(new QFilter("id", QCP.in, pkSet));
		}
	}

	/**
	 * <p>
	 * 设置filter的初始组织
	 * </p>
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// An organization id already set in the custom filter takes precedence over the default
		// when caching orgid.
		Long newOrgid = GLUtil.getCustomFilterId(this.getView(), "org.id");
		IPageCache cache = this.getPageCache();
		String orgid = cache.get("orgid");

		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn column : commonFilterColumns) {
			if (column.getFieldName().startsWith("org.")) {
				CommonFilterColumn commFilter = (CommonFilterColumn) column;
				List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem(K, false, PermissonType.VIEW,
						Collections.singletonList(newOrgid));
				commFilter.setComboItems(comboItems);
				long defaultOrgId = AccSysUtil.getDefaultOrgId(K, false, PermissonType.VIEW);
				// When the default org is not in the list from getAcctOrgPkList2, the first combo
				// item is used instead.
				if (!comboItems.isEmpty() && !AccSysUtil.getAcctOrgPkList2(K, false, PermissonType.VIEW).contains(defaultOrgId)) {
					defaultOrgId = Long.parseLong(comboItems.get(0).getValue());
				}

                // imicdimension_bos_org参数用于打开界面后的默认组织
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String orgId = (String) showParameter.getCustomParam("imicdimension_bos_org");
                // A non-empty imicdimension_bos_org parameter overrides both of those choices.
                if (StringUtils.isNotEmpty(orgId)) {
                    defaultOrgId = Long.parseLong(orgId);
                }
				commFilter.setDefaultValue(defaultOrgId + "");
				// A positive filter id is always cached. The default is cached only if no orgid
				// was stored yet.
				if ((newOrgid != null) && (newOrgid.longValue() > 0L)) {
					cache.put("orgid", newOrgid.toString());
					continue;
				}
				if (StringUtils.isBlank(orgid)) {
					cache.put("orgid", String.valueOf(defaultOrgId));
				}
			}
		}
	}

	/**
	 * <p>
	 * 新增时未选择组织则提示
	 * </p>
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		String key = op.getOperateKey();

		IFormView view = this.getView();
		if ("new".equals(key)) {
			IPageCache cache = this.getPageCache();
			String orgid = cache.get("orgid");
			// The operation is not cancelled here; only a tip is shown.
			if (StringUtils.isBlank(orgid)) {
				view.showTipNotification(ResManager.loadKDString("请选择核算组织。", "AssgrpFilterList_0", "fi-gl-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String key = evt.getItemKey();
		IPageCache cache = this.getPageCache();
		if ("importdata".equals(key)) {
			String cacheKey = RequestContext.getOrCreate().getUserId() + formId;
			// Stores the current org for the edit plugin's initImportData to use as its fallback.
			distributeCache.put(cacheKey, cache.get("orgid"));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String cacheKey = RequestContext.getOrCreate().getUserId() + formId;
		// Removes the import fallback when the list closes, using the same key.
		distributeCache.remove(cacheKey);
	}

}
