/*
 * Voucher filter dialog plugin: it builds a filter grid over gl_voucher fields, narrows the F7
 * lookups those fields open, and on confirm hands the chosen condition back to the form that
 * opened it. Before binding, it picks one of two field sets according to the reciprocalschemefield
 * custom parameter. After binding, it restores a condition passed in as JSON in voucherfilterjson.
 * Lookups on period, account and voucher type are restricted by the periodtype, srcacctable and
 * org custom parameters. On confirm the parent receives both a built filter string and the
 * condition JSON, and that JSON can be passed back in to rebuild the same grid.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.MetaEntityUtil;

/**
 * @category 会计凭证过滤界面
 */
public class VoucherFilterEdit extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // confirm is the only button that click handles. The F7 listener is attached to the grid,
        // so beforeSelect runs for lookups opened from its filter rows.
        this.addClickListeners(new String[] {"confirm"});
        FilterGrid fg = getControl("filtergridap");
        fg.addBeforeF7SelectListener(evt -> beforeSelect(evt));
    }

    /**
     * Adds QFilters to the event's own list, so they narrow the lookup the user is about to see;
     * fields not matched below get no extra filter.
     */
    protected void beforeSelect(BeforeFilterF7SelectEvent evt) {
        List<QFilter> filters = evt.getQfilters();
        if (Voucher.join("period", "number").equals(evt.getFieldName())) {
            FormShowParameter showParam = this.getView().getFormShowParameter();
            // periodtype is optional; when it is absent, any period may be chosen.
            Number periodTypeId = (Number) showParam.getCustomParam("periodtype");
            if (periodTypeId != null) {
                filters.add(new QFilter("periodtype.id", "=", Long.valueOf(periodTypeId.longValue())));
            }
        } else {
            if (Voucher.join("account", "number").equals(evt.getFieldName())) {
                FormShowParameter showParam = this.getView().getFormShowParameter();
                // srcacctable and org are read through string concatenation, so a missing
                // parameter becomes the text "null" and Long.parseLong throws
                // NumberFormatException. The opener must therefore pass both for account lookups.
                Long param = Long.parseLong(showParam.getCustomParam("srcacctable") + "");
                // A value of 0 means no account table restriction; any other id limits the lookup
                // to that table.
                if (param != 0) {
                    filters.add(new QFilter("accounttable.id", "=", param));
                }
                // 添加核算组织权限过滤
                Long orgId = Long.parseLong(showParam.getCustomParam("org") + "");
                // Limits accounts to those the given organization may use as base data.
                filters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
            } else if("vouchertype.number".equals(evt.getFieldName())){
                FormShowParameter showParam = this.getView().getFormShowParameter();
            	// 添加核算组织权限过滤
                Long orgId = Long.parseLong(showParam.getCustomParam("org") + "");
                
                // The same organization-based base data restriction, applied to voucher types; org
                // must be present here as well.
                filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId));
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid's entity and field keys are set here, before afterBindData applies any saved
        // condition to it.
        initFilterGrid();
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String json = (String) showParam.getCustomParam("voucherfilterjson");
        // A missing or empty JSON leaves the grid blank.
        if (StringUtils.isNotEmpty(json)) {
            FilterCondition fc = SerializationUtils.fromJsonString(json, FilterCondition.class);
            FilterGrid fg = getControl("filtergridap");
            fg.SetValue(fc);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("confirm".equals(key)) {// 确定键
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("gl_voucher");
            FilterGrid fg = getControl("filtergridap");
            FilterCondition fc = fg.getFilterGridState().getFilterCondition();
            // The condition is returned in two forms: a filter string built against gl_voucher
            // metadata, and the raw condition as JSON so afterBindData can restore the same rows
            // when the dialog reopens.
            FilterBuilder filterBuilder = new FilterBuilder(entityType, fc, false);
            filterBuilder.buildFilter(false);
            String filterStr = filterBuilder.getFilterString();
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("voucherfilter", filterStr);
            dataMap.put("voucherfilterjson", SerializationUtils.toJsonString(fc));
            // The data is handed back before close so the parent receives it as the dialog ends.
            this.getView().returnDataToParent(dataMap);// 回写数据
            this.getView().close();
        }

    }

    /**
     * 界面初始化
     */
    private void initFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) getControl("filtergridap");
        filterGrid.setEntityNumber("gl_voucher");
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Only an explicit true selects the reciprocal field set; null or false fall back to the
        // full voucher set.
        Boolean reciprocalSchemeField = (Boolean) showParam.getCustomParam("reciprocalschemefield");
        if (reciprocalSchemeField != null && reciprocalSchemeField) {
            setRCPVoucherFilterFields(filterGrid);
        } else {
            setVoucherFilterFields(filterGrid);
        }
    }

    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The capacity of 32 is only a starting size; the list grows as the extension fields are
        // appended at the end.
        List<String> filterFileds = new ArrayList<>(32);
        filterFileds.add(Voucher.join("org", "number"));

        filterFileds.add("billno");
        filterFileds.add(Voucher.join("vouchertype", "number"));
        filterFileds.add(Voucher.join("period", "number"));
        filterFileds.add("bookeddate");
        filterFileds.add("ispost");
        filterFileds.add(Voucher.join("account", "number"));

        filterFileds.add("edescription");
        filterFileds.add("sourcetype");
        filterFileds.add("sourcesys");
        filterFileds.add(Voucher.join("currency", "number"));
        filterFileds.add(Voucher.join("creator", "number"));
        filterFileds.add(Voucher.join("auditor", "number"));
        filterFileds.add(Voucher.join("cashier", "number"));

        filterFileds.add(Voucher.join("poster", "number"));
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("description");
        filterFileds.add("sourcetype");
        filterFileds.add(Voucher.join("sourcesys", "number"));
        filterFileds.add(Voucher.join("booktype", "number"));
        filterFileds.add("ischeck");
        // Header and then entry extension fields follow the fixed fields, so the grid offers them
        // after the standard voucher fields.
        filterFileds.addAll(MetaEntityUtil.getAllHeadExpandFields());
        filterFileds.addAll(MetaEntityUtil.getAllEntryExpandFields());
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * Reciprocal-scheme field set: compared with the full set it leaves out org, period, account,
     * currency and book type, adds businessnum, and includes no extension fields.
     */
    private void setRCPVoucherFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = new ArrayList<>(16);
        filterFileds.add("billno");
        filterFileds.add(Voucher.join("vouchertype", "number"));
        filterFileds.add("businessnum");
        filterFileds.add("bookeddate");
        filterFileds.add("ispost");
        filterFileds.add("edescription");

        filterFileds.add(Voucher.join("creator", "number"));
        filterFileds.add(Voucher.join("auditor", "number"));
        filterFileds.add(Voucher.join("cashier", "number"));

        filterFileds.add(Voucher.join("poster", "number"));
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("description");
        filterFileds.add("sourcetype");
        filterFileds.add(Voucher.join("sourcesys", "number"));
        filterFileds.add("ischeck");
        filterGrid.setFilterFieldKeys(filterFileds);
    }
}
