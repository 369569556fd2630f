// Stand-in for the platform type kd.bos.report.ReportShowParameter: not the real platform, only what the general ledger calls.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public static String toJsonString(ReportShowParameter parameter) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("formId", parameter.getFormId());
        map.put("caption", parameter.getCaption());
        map.put("showType", String.valueOf(parameter.getOpenStyle().getShowType()));
        map.put("customParams", parameter.getCustomParams());
        if (parameter.getReportQueryParam() != null) {
            map.put("queryCustomParam", parameter.getReportQueryParam().getCustomParam());
            Map<String, Object> filter = new LinkedHashMap<>(); // the report's filter items, as it opens with them
            kd.bos.entity.report.FilterInfo info = parameter.getReportQueryParam().getFilter();
            for (kd.bos.entity.report.FilterItemInfo item : info == null ? new java.util.ArrayList<kd.bos.entity.report.FilterItemInfo>() : info.getFilterItems()) {
                filter.put(item.getPropName(), item.getValue());
            }
            map.put("filter", filter);
            Map<String, Object> flexFilter = new LinkedHashMap<>(); // and its dimension (flex) filter items
            for (kd.bos.entity.report.FilterItemInfo item : info == null ? new java.util.ArrayList<kd.bos.entity.report.FilterItemInfo>() : info.getFlexFilterItems()) {
                flexFilter.put(item.getPropName(), item.getValue());
            }
            if (!flexFilter.isEmpty()) {
                map.put("flexFilter", flexFilter);
            }
        }
        return JSON.toJSONString(map);
    }
}
