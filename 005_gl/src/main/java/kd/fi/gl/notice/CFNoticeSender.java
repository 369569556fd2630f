/*
 * Follows the same flow as the account notice sender, but works from the main cash-flow item. The
 * receiving organization comes from the cash-flow assist group alone, with no receive type per
 * account.
 */
package kd.fi.gl.notice;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 现金流量通知单（gl_cfnotice）发送：主表现金流量项目勾选了通知单（notice）的分录，按项目的核算维度找到接收组织，
 * 发送项目金额，方向为项目的流入流出方向。
 */
public class CFNoticeSender extends VoucherEntryNoticeSender {

    @Override
    protected String getEntityName() {
        return "gl_cfnotice";
    }

    @Override
    protected String getEntryFields() {
        return "entries.maincfitem maincfitem, entries.maincfitem.notice cfnotice, entries.maincfitem.direction direction, "
                + "entries.maincfassgrp maincfassgrp, entries.maincfamount maincfamount";
    }

    @Override
    protected Map<Long, Long> getReceiveOrgs(List<Row> entries) {
        // Keeps entries whose cash-flow item has the notice flag set, read through the cfnotice
        // alias set in getEntryFields.
        entries = entries.stream().filter(x -> isTrue(x, "cfnotice")).collect(Collectors.toList());
        Map<String, Map<Long, Map<Long, Date>>> orgs = NoticeUtils.batchGetOrgByAssgrp(ids(entries, "maincfassgrp"));
        Map<Long, Long> receiveOrgs = new HashMap<>(entries.size());
        for (Row entry : entries) {
            Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpId(orgs, entry.getLong("maincfassgrp"),
                    entry.getLong("org"), entry.getDate("bookeddate"));
            // An entry without a resolved organization stays out of the map and so sends no
            // notice.
            if (receiveOrg != null) {
                receiveOrgs.put(entry.getLong("entryid"), receiveOrg);
            }
        }
        return receiveOrgs;
    }

    @Override
    protected void fillEntryFields(DynamicObject notice, Row entry) {
        notice.set("maincfitem", entry.getLong("maincfitem"));
        // The notice direction is the cash-flow item's direction, not the entry's debit or credit
        // side.
        notice.set("entrydc", entry.getString("direction"));
        // Only one amount is sent, and a missing maincfamount becomes zero.
        notice.set("amount", amount(entry, "maincfamount"));
    }
}
