/*
 * Links notices that share a sending organization, receiving organization and main data id, even
 * when they come from different vouchers. Notices are grouped by those three values, and each
 * group with two or more members is split by amount sign and paired through matchWithinGroup.
 */
package kd.fi.gl.checkstatus.unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;

/**
 * 不同凭证同接收同科目本方勾稽：同一发送组织发给同一接收组织、同一交易主体的通知单（不限凭证）相互抵销
 */
public class SameReceiveOrgCheckLogicUnit extends AbstractNoticeCheckLogicUnit {

    @Override
    protected Set<NoticeCheckLog> check(List<AbstractNotice> notices, NoticeCheckContext checkContext) {
        Map<String, List<AbstractNotice>> groups = new LinkedHashMap<>();
        for (AbstractNotice notice : notices) {
            // Only notices whose getType() is true take part; the rest are never linked here.
            if (!notice.getType()) {
                continue;
            }
            // Key example: send 10, receive 20, main data 7 gives "10|20|7". A null main data id
            // becomes "null", so such notices group together.
            String key = notice.getSendOrgId() + "|" + notice.getReceiveOrgId() + "|" + notice.getMainDataId();
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(notice);
        }
        Set<NoticeCheckLog> logs = new HashSet<>();
        for (List<AbstractNotice> group : groups.values()) {
            // A single notice has nothing to offset against.
            if (group.size() > 1) {
                logs.addAll(matchWithinGroup(group, checkContext));
            }
        }
        return logs;
    }
}
