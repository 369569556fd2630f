// Stand-in for the platform type kd.fi.bd.business.service.AssgrpService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.vo.AssgrpVO;
import kd.fi.bd.util.BdStore;

public class AssgrpService {
    public static Map<Long, AssgrpVO> load(Long[] assgrpIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(assgrpIds));
        Map<Long, AssgrpVO> result = new LinkedHashMap<>();
        for (DynamicObject obj : BdStore.all("gl_assist")) {
            long id = BdStore.idOf(obj.getPkValue());
            if (ids.contains(id)) {
                String value = obj.getString("value");
                result.put(id, new AssgrpVO(id, value == null || value.isEmpty() ? obj.getString("assvals") : value));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> fromJsonStr(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        return new LinkedHashMap<>(JSON.parseObject(json, Map.class));
    }
}
