/*
 * Maps organisation ids to their numbers through the cached bos_org loader, taking each loaded
 * row's number field.
 */
package kd.fi.gl.business.dao.org;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织相关数据访问层
 */
public class OrgDAO {

    /**
     * Keys come from the loader's returned map, so the result has an entry only for each org row
     * the loader returns; the raw Map cast gives the declared Map<Long, String> type.
     */
    public static Map<Long, String> getNumberById(Collection<Long> ids) {
        return (Map) BusinessDataServiceHelper.loadFromCache("bos_org", "number", 
            new QFilter("id", "in", ids).toArray())
            .entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), 
                x -> x.getValue().getString("number")));
    }
}
