// Stand-in for the platform type kd.fi.bd.business.service.GLAccountBookService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.fi.bd.util.BdStore;

/** Links of general ledger books and business system books: 'gl_bizbookrelation' objects (glbook, bizapp: the app's id, bizbook, bizorg). */
public class GLAccountBookService {
    public static final String ENTITY = "gl_bizbookrelation";

    /** The linked business books by the number of their app. */
    public static Map<String, List<Long>> queryAllBizAccountBook(long glBookId) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject r : BdStore.where(ENTITY, x -> BdStore.refId(x, "glbook") == glBookId)) {
            String number = BizAppServiceHelp.getAppNumberByAppId(r.getString("bizapp"));
            result.computeIfAbsent(number == null ? r.getString("bizapp") : number, k -> new ArrayList<>()).add(BdStore.refId(r, "bizbook"));
        }
        return result;
    }

    /** The general ledger books linked to the business book (or, when it is 0, to the business org). */
    public static Set<Long> queryGlAccountBook(String bizAppId, long bizBookId, long bizOrgId) {
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject r : BdStore.all(ENTITY)) {
            boolean app = bizAppId == null || bizAppId.equals(r.getString("bizapp"));
            boolean book = bizBookId != 0L ? BdStore.refId(r, "bizbook") == bizBookId : BdStore.refId(r, "bizorg") == bizOrgId;
            if (app && book) {
                result.add(BdStore.refId(r, "glbook"));
            }
        }
        return result;
    }
}
