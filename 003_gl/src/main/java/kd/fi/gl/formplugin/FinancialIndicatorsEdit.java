/*
 * This bill plugin maintains the analysis KPIs chosen for one organization and report type, kept
 * as rows of the "entryentity" entry. When a new bill is created it copies org, type, orgView,
 * bookType and accTable from the caller's custom parameters into the model, and seeds one row per
 * KPI when a serialized "dyn" collection is passed. The KPI picker is narrowed on each opening to
 * KPIs for the bill's report type that the caller's org can use and that are not already in the
 * entry. Saving first rebuilds the entry without duplicate or blank rows, and cancels if no KPI is
 * left.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 分析指标配置
 */

public class FinancialIndicatorsEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener {
    /**
     * Key of the KPI basedata column in the entry. It is used both to find the F7 control and as
     * the field set by row index in setData and beforeDoOperation.
     */
    private static final String KPINAME = "kpiname";

    @Override
    public void initialize() {

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit kpiNameEdit = this.getControl(KPINAME);
        // The exclusion list is rebuilt each time the picker opens, so it matches the rows at that
        // moment. Rows whose KPI is still blank read as id 0 and are dropped, so they do not enter
        // the "not in" filter.
        kpiNameEdit.addBeforeF7SelectListener(evt -> {
            IDataModel model = this.getModel();
            List<Long> analsKpiIds = model
                    .getEntryEntity("entryentity")
                    .stream()
                    .map(entry -> (entry.getLong("kpiname.id")))
                    .filter(i -> (i != 0))
                    .collect(Collectors.toList());
            ListShowParameter listParam = (ListShowParameter) evt.getFormShowParameter();
            // Accepts KPIs whose reporttype ftlike-matches the bill's type, or whose reporttype is
            // a single space.
            QFilter qFilter = new QFilter("reporttype", "ftlike", this.getModel().getValue("type")).or(new QFilter("reporttype", "=", " "));
            QFilter analsKpiIdsFilter = new QFilter("id", "not in", analsKpiIds);
            // The "org" custom parameter must be a numeric string. Long.parseLong throws
            // NumberFormatException if it is null or not a number, and the picker then does not
            // open.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_business_analskpi", Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("org")));
            listParam.getListFilterParameter().getQFilters().add(qFilter);
            listParam.getListFilterParameter().getQFilters().add(orgFilter);
            listParam.getListFilterParameter().getQFilters().add(analsKpiIdsFilter);
            // The same org is also handed to the list as "useorg".
            listParam.setCustomParam("useorg",Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("org")));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // A missing or non-numeric "org" parameter throws here, before any model value is set.
        Long orgId = Long.parseLong((String) parameter.getCustomParam("org"));
        String type = (String) parameter.getCustomParam("type");
        String orgView = (String) parameter.getCustomParam("orgView");
        String bookType = (String) parameter.getCustomParam("bookType");
        String accTable = (String) parameter.getCustomParam("accTable");
        this.getModel().setValue("org", orgId);
        this.getModel().setValue("type", type);
        this.getModel().setValue("orgView", orgView);
        this.getModel().setValue("bookType", bookType);
        this.getModel().setValue("accounttable", accTable);
        String dyn = (String) parameter.getCustomParam("dyn");
        // "dyn" is only present when FinancialMainIndex found no saved bill for this org and type.
        // It holds the serialized preset KPIs.
        if (!StringUtils.isEmpty(dyn)) {
            DynamicObjectCollection kpis = (DynamicObjectCollection) GLUtil.fromSerializedString(dyn);
            setData(kpis);
        }
    }

    private void setData(DynamicObjectCollection kpis) {
        IDataModel model = this.getModel();
        // Rows must exist before setValue can address them by index. Each element of kpis must
        // carry an "id", which becomes row i's KPI.
        model.batchCreateNewEntryRow("entryentity", kpis.size());
        for (int i = 0; i < kpis.size(); i++) {
            model.setValue(KPINAME, kpis.get(i).getLong("id"), i);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
                // 处理分录指标名称的重复问题
                DynamicObjectCollection dyns = this.getModel().getEntryEntity("entryentity");
                //分录去重  避免映射重复
                List<Map<String, String>> list = new ArrayList<>();
                // set.add returns false for an id already seen, so only the first occurrence is
                // kept. For example, rows A, blank, B, A give the list [A, B].
                Set<String> set = new HashSet<>();
                for (int i = 0; i < dyns.size(); i++) {
                    if (dyns.get(i).get(KPINAME) != null) {
                        Map<String, String> map = new HashMap<>();
                        String id = dyns.get(i).getDynamicObject(KPINAME).getString("id");
                        if (set.add(id)) {
                            map.put("id", dyns.get(i).getDynamicObject(KPINAME).getString("id"));
                            list.add(map);
                        }
                    }
                }
                // The entry is cleared and then rebuilt from the list. This removes blank rows and
                // duplicates and keeps the first-seen order.
                this.getModel().deleteEntryData("entryentity");
                //若分录信息为空  提示信息
                if (list.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写分录信息。", "FinancialIndicatorsEdit_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The rows are created in one batch and then filled by index, in the same order as
                // in setData.
                this.getModel().batchCreateNewEntryRow("entryentity", list.size());
                for (int i = 0; i < list.size(); i++) {
                    this.getModel().setValue(KPINAME, list.get(i).get("id"), i);
                }

            }

        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) afterDoOperationEventArgs.getSource();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {

            }
        }
    }

}
