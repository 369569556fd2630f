// Stand-in for the platform type kd.fi.bd.business.dao.BaseDataCommonDAO: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.dao;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Loads store objects as plain beans (properties copied by name). */
public class BaseDataCommonDAO {
    public static <T> List<T> load(String entity, Class<T> type, QFilter[] filters, String orderBy, int top) {
        List<T> result = new ArrayList<>();
        for (DynamicObject obj : ORM.storeLoad(entity, filters)) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(new JSONObject(obj.getValues()).toJavaObject(type));
        }
        return result;
    }
}
