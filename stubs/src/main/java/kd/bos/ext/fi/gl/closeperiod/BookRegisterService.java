// Stand-in for the platform type kd.bos.ext.fi.gl.closeperiod.BookRegisterService: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.closeperiod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Book registrations of business applications, as a run registers them. */
public class BookRegisterService {
    private static final Map<String, BookRegisterInfo> REGISTERED = new ConcurrentHashMap<>();

    public static void register(BookRegisterInfo info) {
        REGISTERED.put(info.getBizApp(), info);
    }

    public static List<BookRegisterInfo> queryAll() {
        return new ArrayList<>(REGISTERED.values());
    }

    public static BookRegisterInfo queryByBizApp(String bizApp) {
        return bizApp == null ? null : REGISTERED.get(bizApp);
    }

    /** True when the application keeps its books directly on orgs (its registration names no book entity). */
    public static boolean isBookOnOrg(String bizApp) {
        BookRegisterInfo info = queryByBizApp(bizApp);
        return info != null && (info.getBookEntityId() == null || info.getBookEntityId().isEmpty());
    }
}
