// Stand-in for the platform type kd.bos.ext.fi.gl.closeperiod.BookRegisterService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.closeperiod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

/**
 * Book registrations of business applications: those a run registers, else the stored registrations
 * (bd_accountbookregister: bizapp, formid the book entity, booktypefieldid its book type field; the book entity is
 * also the one its close operation closes, its org field "org").
 */
public class BookRegisterService {
    private static final Map<String, BookRegisterInfo> REGISTERED = new ConcurrentHashMap<>();

    public static void register(BookRegisterInfo info) {
        REGISTERED.put(info.getBizApp(), info);
    }

    public static List<BookRegisterInfo> queryAll() {
        Map<String, BookRegisterInfo> all = stored();
        all.putAll(REGISTERED);
        return new ArrayList<>(all.values());
    }

    public static BookRegisterInfo queryByBizApp(String bizApp) {
        return bizApp == null ? null : REGISTERED.containsKey(bizApp) ? REGISTERED.get(bizApp) : stored().get(bizApp);
    }

    /** The stored registrations by application. */
    private static Map<String, BookRegisterInfo> stored() {
        Map<String, BookRegisterInfo> all = new LinkedHashMap<>();
        for (DynamicObject r : ORM.storeLoad("bd_accountbookregister", null)) {
            Object app = r.get("bizapp");
            BookRegisterInfo info = new BookRegisterInfo();
            info.setBizApp(app instanceof DynamicObject ? ((DynamicObject) app).getString("number") : r.getString("bizapp"));
            info.setBookEntityId(r.getString("formid"));
            info.setBookTypeFieldOnBookEntity(r.getString("booktypefieldid"));
            info.setOrgFieldOnBookEntity("org");
            info.setCloseEntityOfCloseOp(r.getString("formid"));
            info.setOrgFieldOnCloseEntity("org");
            info.setBookTypeFieldOnCloseEntity(r.getString("booktypefieldid"));
            all.put(info.getBizApp(), info);
        }
        return all;
    }

    /** True when the application keeps its books directly on orgs (its registration names no book entity). */
    public static boolean isBookOnOrg(String bizApp) {
        BookRegisterInfo info = queryByBizApp(bizApp);
        return info != null && (info.getBookEntityId() == null || info.getBookEntityId().isEmpty());
    }
}
