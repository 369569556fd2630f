// Stand-in for the platform type kd.bos.entity.report.ReportQueryParam: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import kd.bos.lang.Lang;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements java.io.Serializable {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private Object customFilter;

    public FilterInfo getFilter() { return filter; }
    public void setFilter(FilterInfo filter) { this.filter = filter; }
    public Map<String, Object> getCustomParam() { return customParam; }
    public void setCustomParam(Map<String, Object> customParam) { this.customParam = customParam; }
    public String getSortInfo() { return sortInfo; }
    public void setSortInfo(String sortInfo) { this.sortInfo = sortInfo; }
    public Object getCustomFilter() { return customFilter; }
    public void setCustomFilter(Object customFilter) { this.customFilter = customFilter; }

    private ReportBatchQueryInfo batchInfo;

    public ReportBatchQueryInfo byBatchInfo() {
        if (batchInfo == null) {
            batchInfo = new ReportBatchQueryInfo();
        }
        return batchInfo;
    }

    private Lang mulLang;

    public Lang getMulLang() { return mulLang; }
    public void setMulLang(Lang mulLang) { this.mulLang = mulLang; }
}
