/*
 * Keeps the user's chosen assist-item values for a report query as a Base64-serialized map under
 * the custom-parameter key "selectObj". saveAssistValues writes the map and removeAssistValues
 * deletes it. getAssistValues reads it back into filter entries, loading through ThreadCache with
 * the query param as key. An export-all filter takes priority over the saved selection, and its
 * entries are built from the query itself.
 */
package kd.fi.gl.report.subsidiary.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 用于存取辅助核算项选择的值
 */
public class SelectObjectUtil {

    /**
     * 获取保存的核算项
     *
     * @param queryParam 查询参数
     */
    @SuppressWarnings("unchecked")
    public static List<FlexUtils.AssistFilterEntry> getAssistValues(ReportQueryParam queryParam) {
        // The lambda holds the whole load. It reads the custom parameters, deserializes the saved
        // map, and picks which list to return.
        return (List<FlexUtils.AssistFilterEntry>) ThreadCache.get(queryParam, () -> {
            Map<String, Object> customParam = queryParam.getCustomParam();
            // A missing "selectObj" key gives a null map. A present value is deserialized from its
            // toString form.
            Map<String, Set<Object>> selectObj = (Map<String, Set<Object>>) Optional.ofNullable(customParam.get("selectObj"))
                    .map(m -> SerializationUtils.deSerializeFromBase64(m.toString()))
                    .orElse(null);

            List<FlexUtils.AssistFilterEntry> assistFilterEntries;
            // The export-all check comes first, so a saved selection is ignored whenever every
            // assist combination is exported.
            if (SubsiDiaryHelper.isExportAll(queryParam.getFilter())) {
                // 按所有核算项辅助组合导出
                assistFilterEntries = new ArrayList<>(FlexUtils.buildAssistFilterInfo(queryParam));
            } else if (selectObj != null) {
                // 勾选核算项辅助组合导出
                assistFilterEntries = FlexUtils.toAssistFilterEntries(selectObj);
            } else {
                // Null means neither export-all nor a saved selection applies, so callers must
                // handle a null list.
                return null;
            }
            return assistFilterEntries;
        });
    }

    public static void removeAssistValues(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Only the serialized selection is dropped. Other custom parameters stay in place.
        customParam.remove("selectObj");
    }

    /**
     * 保存核算项的值
     *
     * @param queryParam 查询参数
     * @param selectObj  要保存的核算项
     */
    public static void saveAssistValues(ReportQueryParam queryParam, Map<String, Set<Object>> selectObj) {
        // 为空，代表没有选核算项，设置成已选择（但是什么都没选到）
        selectObj.forEach((k, v) -> {
            // This edits the caller's sets in place and skips null sets. Only a Long -1 matches
            // here, not an Integer -1. For example, {"f1": [-1L, 5L]} becomes {"f1": [5L, 0L]}.
            if (v != null && v.remove(-1L)) {
                v.add(0L);
            }
        });

        Map<String, Object> customParam = queryParam.getCustomParam();
        // Serialization runs after the replacement, so the stored form holds 0L and never -1L, and
        // it overwrites any earlier selection.
        customParam.put("selectObj", SerializationUtils.serializeToBase64(selectObj));
        queryParam.setCustomParam(customParam);
    }
}
