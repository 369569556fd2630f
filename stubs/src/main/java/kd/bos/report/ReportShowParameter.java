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
        }
        return JSON.toJSONString(map);
    }
}
