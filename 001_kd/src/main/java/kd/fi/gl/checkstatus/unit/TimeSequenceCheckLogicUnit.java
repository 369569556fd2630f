/*
 * Pairs notices sent in opposite directions between two organizations, earliest first. Notices are
 * sorted by date, split by direction under a key for the organization pair, and each own-direction
 * list is matched against the opposite list for the same pair.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;

/**
 * 按时间顺序勾稽：双方组织互相发送的通知单，按记账日期先后一对一匹配相互抵销的通知单
 */
public class TimeSequenceCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected Set<NoticeCheckLog> check(List<AbstractNotice> notices, NoticeCheckContext checkContext) {
        Map<String, List<AbstractNotice>> ownGroups = new LinkedHashMap<>();
        Map<String, List<AbstractNotice>> opGroups = new LinkedHashMap<>();
        List<AbstractNotice> sorted = new ArrayList<>(notices);
        // Ascending date with null dates last, then by entry id on ties. match therefore tries
        // older notices first, and runs always give the same order.
        sorted.sort(Comparator.comparing(AbstractNotice::getDate, Comparator.nullsLast(Date::compareTo))
                .thenComparing(AbstractNotice::getEntryId));
        for (AbstractNotice notice : sorted) {
            long send = notice.getSendOrgId();
            long receive = notice.getReceiveOrgId();
            // The key ignores direction: 5→3 and 3→5 both give "3|5".
            String key = Math.min(send, receive) + "|" + Math.max(send, receive);
            (send <= receive ? ownGroups : opGroups).computeIfAbsent(key, k -> new ArrayList<>()).add(notice);
        }
        Set<NoticeCheckLog> logs = new HashSet<>();
        for (Map.Entry<String, List<AbstractNotice>> entry : ownGroups.entrySet()) {
            List<AbstractNotice> op = opGroups.get(entry.getKey());
            // Pairs with notices in only one direction produce nothing.
            if (op != null) {
                logs.addAll(match(entry.getValue(), op, checkContext));
            }
        }
        return logs;
    }
}
