// Stand-in for the platform type kd.bos.list.query.QueryUtils: not the real platform, only what the general ledger calls.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.list.SummaryResult;

public class QueryUtils {
    public static List<SummaryResult> getSRList(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(JSON.parseArray(json, SummaryResult.class));
    }

    public static String sRListToStr(List<SummaryResult> list) {
        return JSON.toJSONString(list == null ? new ArrayList<>() : list);
    }
}
