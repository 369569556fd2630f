/*
 * Form plugin for the reciprocal aging detail report, opened with custom parameters that it copies
 * into the report filter before each query. Before querying it also builds a readable summary of
 * the chosen assist-group values and writes it to the "assgrptxt" field. Once rows come back, it
 * fills in voucher numbers and period objects in batches: rows with a voucher id take both from
 * gl_voucher, while rows with voucher id 0 take their period from gl_acccurrent. Clicking a
 * hyperlink opens the row's voucher, and the org accessors are overridden to use the multi-select
 * "orgs" field.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.VoucherUtil;

/**
 * 往来账龄明细
 *
 */
public class ReciprocalAgingDetailRpt extends GLRptTemplatePlugin {
	
	/**
	 * Used both as the custom parameter name read from the show parameter and as the filter item
	 * name it is copied to.
	 */
	private static final String AGINGDETAILORG = "agingdetailorg";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList list = (ReportList)this.getControl("reportlistap");
        // Only rows carrying a real voucher id open a voucher; rows with id "0" are the
        // initial-balance rows handled in processRowData.
        list.addHyperClickListener(clickEvent -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
            String voucherId = rowData.getString("voucherid");
            if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
                this.viewVoucher(voucherId);
            }

        });
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        IDataModel model = this.getModel();
        // 账龄区间
        Object agingRangeMap = this.getView().getFormShowParameter().getCustomParam("agingrange");
        Object agingDetailOrg = this.getView().getFormShowParameter().getCustomParam(AGINGDETAILORG);
        // Unlike the parameters below, the org filter item is added only when the caller passed
        // one; the others are always added, possibly with a null value.
        if (null != agingDetailOrg) {
        	queryParam.getFilter().addFilterItem(AGINGDETAILORG, agingDetailOrg);
        }
        queryParam.getFilter().addFilterItem("agingrange", agingRangeMap);
        
		Object accountFilter = this.getView().getFormShowParameter().getCustomParam("accountFilter");
		queryParam.getFilter().addFilterItem("accountFilter", accountFilter);
		
		Object currencylocal = this.getView().getFormShowParameter().getCustomParam("currencylocal");
		queryParam.getFilter().addFilterItem("currencylocal", currencylocal);
		
        // 匹配往来段显示核算名称
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        List<String> assgrpNameList = new ArrayList<>();
        for (DynamicObject row : entryentity) {
            DynamicObject fieldname = row.getDynamicObject("fieldname");
            if (fieldname == null) {
                continue;
            }
            String valueSource = fieldname.getString("valuesource.number");
            DynamicObjectCollection valNameColl = row.getDynamicObjectCollection("value");
            Set<Long> valIdSet = new HashSet<>();
            List<String> nameList = new ArrayList<>();
            for (DynamicObject val : valNameColl) {
                Long id = val.getLong("fbasedataid_id");
                valIdSet.add(id);
            }
            QFilter idFilter = new QFilter("id","in",valIdSet);
            // The value source must be a basedata entity so its name property can be looked up;
            // one name query runs per entry row.
            BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(valueSource);
            String nameProp = entity.getNameProperty();
            DynamicObjectCollection doc = QueryServiceHelper.query(valueSource,nameProp + " name",idFilter.toArray());
            for (DynamicObject val : doc) {
                nameList.add(val.getString("name"));
            }
            String typeName = fieldname.getString("name");
            // A null type name becomes an empty string, giving text such as ":A,B".
            typeName = typeName == null ? "" : typeName;
            String valName = String.join(",",nameList);
            String name = typeName + ":" + valName;
            assgrpNameList.add(name);
        }
        String assgrpName = String.join(";",assgrpNameList);
        model.setValue("assgrptxt", assgrpName);
    }


    /**
     * Booked date and expire date are required here; the remaining checks are left to the parent
     * template.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        /* 记账日期，截止日期 */
        if (filterInfo.getDate("bookeddate") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入记账日期。", "ReciprocalAgingDetailRpt_0", "fi-gl-formplugin"));
            return false;
        }
        if (filterInfo.getDate("expiredate") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入截止日期。", "ReciprocalAgingDetailRpt_1", "fi-gl-formplugin"));
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        if (!Objects.isNull(rowData) && rowData.size() != 0) {
            // Keys are the voucher ids seen in the rows, with null values as placeholders; a
            // voucher not found later keeps null and its row is left untouched.
            Map<Long, VoucherVo> vchIdMap = new HashMap<>(rowData.size());
            Set<Long> initAcccurrentIds = new HashSet<>(8);
            rowData.forEach(v -> {
                long voucherId = v.getLong("voucherid");
                if (voucherId == 0) {
                    initAcccurrentIds.add(v.getLong("id"));
                } else {
                    vchIdMap.put(v.getLong("voucherid"), null);
                }

            });

            // Period ids from both the acccurrent and voucher lookups are gathered here so that
            // bd_period is loaded only once.
            Map<Long, DynamicObject> periodIdMap = new HashMap<>(rowData.size());
            Map<Long, Long> acccIdToPeriodMap = new HashMap<>(rowData.size());

            // gl_acccurrent查询
            try (DataSet initAcccDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_acccurrent",
                    "id, period", new QFilter[]{new QFilter("id", QCP.in, initAcccurrentIds)}, null)) {
                initAcccDt.forEach(x -> {
                    Long acccurrentId = x.getLong("id");
                    Long periodId = x.getLong("period");
                    periodIdMap.put(x.getLong("period"), null);
                    acccIdToPeriodMap.put(acccurrentId, periodId);
                });
            }

            QFilter vchIdfilter = new QFilter("id", QCP.in, vchIdMap.keySet());
            try (DataSet dataSet = this.queryVoucher(vchIdfilter.toArray())) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();

                    Long periodId = next.getLong("period");
                    periodIdMap.put(periodId, null);
                    vchIdMap.put(next.getLong("id"), new ReciprocalAgingDetailRpt.VoucherVo(next.getString("vouchernumber"),
                            periodId));
                }
            }

            QFilter periodfilter = new QFilter("id", QCP.in, periodIdMap.keySet());
            // Replaces each placeholder with the loaded period object; ids not found in bd_period
            // stay mapped to null.
            DynamicObject[] periodDynColl = BusinessDataServiceHelper.load("bd_period", "id,name",
                    periodfilter.toArray());

            for (DynamicObject dyn : periodDynColl) {
                periodIdMap.put(dyn.getLong("id"), dyn);
            }

            rowData.forEach((v) -> {
                long voucherId = v.getLong("voucherid");
                // Zero-voucher rows never find an entry here, because only non-zero ids were added
                // to the map.
                VoucherVo vchVo = vchIdMap.get(voucherId);
                if (Objects.nonNull(vchVo)) {
                    v.set("vouchernumber", vchVo.getVouchernumber());
                    v.set("period", periodIdMap.get(vchVo.getPeriodId()));
                }

                if (voucherId == 0) {
                    // An acccurrent id with no period lookup leaves the row's period as it was.
                    Long periodId = acccIdToPeriodMap.get(v.getLong("id"));
                    if (periodId != null) {
                        v.set("period", periodIdMap.get(periodId));
                    }
                }

                // Rows of type "5" have both comassist id columns cleared; containsProperty guards
                // result sets that lack either column.
                if ("5".equals(v.getString("rowtype"))) {
                    if (v.containsProperty("comassist1id")) {
                        v.set("comassist1id", null);
                    }

                    if (v.containsProperty("comassist2id")) {
                        v.set("comassist2id", null);
                    }
                }

            });
        }
    }

    private DataSet queryVoucher(QFilter[] filters) {
        String selectField = "id,vouchertype.name typename,billno,period";
        DataSet dt = QueryServiceHelper.queryDataSet("gl_reciprocal_queryvoucher", "gl_voucher", selectField, filters,
                null);
        // Joins the voucher type name and bill number with a space, e.g. type "记" and bill "0001"
        // give "记 0001".
        dt = dt.select(new String[]{"id", "typename+' '+billno vouchernumber", "period"});
        return dt;
    }

    protected BasedataEdit getOrgEdit() {
        return (BasedataEdit)this.getControl("orgs");
    }

    protected List<Long> getOrgValue() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("orgs");
        // Returns the selected org ids, read from each multi-select entry's fbasedataid_id.
        return (List)orgs.stream().map((x) -> {
            return x.getLong("fbasedataid_id");
        }).collect(Collectors.toList());
    }

    protected void setDefaultOrg(Long orgId) {
        // A null or zero org id clears the selection; otherwise the field is set to that single
        // org.
        if (orgId != null && orgId != 0L) {
            this.getModel().setValue("orgs", new Long[]{orgId});
        } else {
            this.getModel().setValue("orgs", (Object)null);
        }

    }

    /**
     * Reads the "orgs" filter item as a list of org objects; a missing item or value yields an
     * empty list.
     */
    protected List<Long> getFilterOrg(FilterInfo filterInfo) {
        List<Long> result = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
        if (itemInfo != null) {
            List<DynamicObject> value = (List)itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    result.add(dyn.getLong("id"));
                }
            }
        }

        return result;
    }

    public void viewVoucher(String id) {
        // The id must be numeric; the click listener only passes non-blank ids other than "0".
        VoucherUtil.hyperVoucher(Long.parseLong(id), this.getView());
    }

    /**
     * Carries the display voucher number and period id from the voucher query to the row-filling
     * pass.
     */
    static class VoucherVo {
        private String vouchernumber;
        private Long periodId;

        public VoucherVo(String vouchernumber, Long period) {
            this.vouchernumber = vouchernumber;
            this.periodId = period;
        }

        public String getVouchernumber() {
            return this.vouchernumber;
        }

        public Long getPeriodId() {
            return this.periodId;
        }
    }
}
