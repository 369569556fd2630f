/*
 * Base class for handlers that fill columns of subsidiary ledger rows after the query has run. A
 * subclass overrides processVchRow for rows matched to a voucher entry and processSumRow for the
 * rest. It lists the voucher fields it needs in getRptVchFields, and enable decides whether it
 * runs at all. FormatContext is built once per processing pass and shared by every handler and
 * row. It lazily caches voucher-type names, the selected assist group and the base currency, so
 * each is loaded once per pass.
 */
package kd.fi.gl.report.subsidiary.v2.display;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.vo.ReportFieldSettingVo;

import org.apache.commons.collections4.MapUtils;

/**
 * 在输出rpt报表后对rpt中每行的值进行处理的扩展点
 *
 * @see SubsidiaryProcessRowDataHelper
 */
public class RptColumnHandler {


    /**
     * 处理普通凭证行的辅助方法
     *
     * @param rptRow
     * @param vchRow
     * @param context
     */
    public void processVchRow(DynamicObject rptRow, DynamicObject vchRow, FormatContext context) {
    }

    /**
     * 处理小计行的辅助方法
     *
     * @param rptRow
     * @param context
     */
    public void processSumRow(DynamicObject rptRow, FormatContext context) {
    }

    /**
     * Fields from all enabled handlers are gathered and queried in one batch before any row is
     * handled. The default asks for nothing.
     */
    protected List<ReportFieldSettingVo> getRptVchFields(FormatContext context) {
        return new ArrayList<>();
    }

    /**
     * 当前处理器是否生效
     *
     * @param context
     * @return true : 生效
     */
    public boolean enable(FormatContext context) {
        // By default a handler runs in every pass.
        return true;
    }

    public static class FormatContext {
        private final QueryParamRpt queryParamRpt;
        private final IReportView view;
        private final boolean isExport;


        /**
         * Voucher-type names keyed by type id, filled on first request.
         */
        private final Map<Long, String> vtNameMap = new HashMap<>();
        private static final String TREE_ENTRY_KEY = "treeentryentity";

        public FormatContext(IReportView view, QueryParamRpt queryParamRpt) {
            this.queryParamRpt = queryParamRpt;
            this.view = view;
            // The export flag is fixed when the context is built, from the filter in effect at
            // that moment.
            this.isExport = SubsiDiaryHelper.isExport(queryParamRpt.getFilterInfo());
        }

        /**
         * Loads the localized name of a voucher type from the cache the first time each id is
         * asked for, then reuses it.
         */
        String getVtName(Long vtId) {
            return vtNameMap.computeIfAbsent(vtId, id -> BusinessDataServiceHelper.loadSingleFromCache(id, "gl_vouchertype", "name")
                    .getLocaleString("name").getLocaleValue());
        }

        public QueryParamRpt getQueryParamRpt() {
            return this.queryParamRpt;
        }

        public boolean isExport() {
            return this.isExport;
        }

        public IReportView getView() {
            return view;
        }

        private Map<String, Object> selectedFlexValueGrp = null;

        @SuppressWarnings("unchecked")
        public Map<String, Object> getSelectedFlexValueGrp() {
            // Built only on the first call. Later calls in the same pass return the same map even
            // if the tree focus moves.
            if (selectedFlexValueGrp == null) {
                selectedFlexValueGrp = new HashMap<>(8);
                IReportView view = getView();
                TreeEntryGrid leftList = (TreeEntryGrid) view.getControl(TREE_ENTRY_KEY);
                // With no focused row, a negative index such as -1 becomes 0, so the first tree
                // row is used.
                int leftIndex = Math.max(0, leftList.getEntryState().getFocusRow());
                DynamicObject selectedRow = view.getModel().getEntryRowEntity(TREE_ENTRY_KEY, leftIndex);
                // The page cache's "keyMap" maps tree-entry field keys to flex fields, so the
                // inverted map goes from flex field to field key. If two keys share one flex
                // field, only one survives the inversion.
                Map<String, String> ff2FieldKey = MapUtils.invertMap(
                        (Map<String, String>) SerializationUtils.fromJsonString(view.getPageCache().get("keyMap"), Map.class));
                // The result maps each flex field to the value in the corresponding column of the
                // chosen tree row.
                ff2FieldKey.forEach((ff, fieldKey) -> selectedFlexValueGrp.put(ff, selectedRow.get(fieldKey)));
            }
            return selectedFlexValueGrp;
        }

        private DynamicObject baseCurrency = null;

        public DynamicObject getBaseCurrency() {
            // Loaded from getCurLocal on first use, so setMulCurrency must have updated curLocal
            // before any handler calls this.
            if (baseCurrency == null) {
                DynamicObjectType complexType = ((BasedataProp)
                        getView().getModel().getDataEntityType().getProperty("basecurrency")).getComplexType();
                baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(getQueryParamRpt().getCurLocal(), complexType);
            }
            return baseCurrency;
        }

        private static final String PRINT_FLAG_KEY = "print";
        public boolean isPrint() {

            // Any non-null value under the "print" key marks a print run.
            return getView().getPageCache().get(PRINT_FLAG_KEY) != null;
        }
    }


}
