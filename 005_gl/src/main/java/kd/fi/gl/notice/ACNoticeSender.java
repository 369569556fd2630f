/*
 * Supplies the account-related parts that the base voucher-entry sender needs: extra columns for
 * its query, the receiving organization of each entry, and the amount fields of each notice. An
 * entry left out of the map from getReceiveOrgs sends no notice, and the base sender then deletes
 * its older notices.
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
 * 往来通知单（gl_acnotice）发送：科目勾选了往来通知单（acnotice）的分录，按科目的往来核算维度（其值来源为组织、
 * 内部客户或内部供应商）找到接收组织，发送原币与本位币金额。
 */
public class ACNoticeSender extends VoucherEntryNoticeSender {

    @Override
    protected String getEntityName() {
        return "gl_acnotice";
    }

    @Override
    protected String getEntryFields() {
        return "entries.account account, entries.account.acnotice acnotice, entries.assgrp assgrp, entries.debitori debitori, "
                + "entries.creditori creditori, entries.debitlocal debitlocal, entries.creditlocal creditlocal";
    }

    @Override
    protected Map<Long, Long> getReceiveOrgs(List<Row> entries) {
        // Only entries whose account has the notice flag set continue, so the id lookups below
        // cover just those entries.
        entries = entries.stream().filter(x -> isTrue(x, "acnotice")).collect(Collectors.toList());
        Map<Long, String> accountTypes = NoticeUtils.batchGetAsspRecvTypesByAccount(ids(entries, "account"), "source");
        Map<String, Map<Long, Map<Long, Date>>> orgs = NoticeUtils.batchGetOrgByAssgrp(ids(entries, "assgrp"));
        Map<Long, Long> receiveOrgs = new HashMap<>(entries.size());
        for (Row entry : entries) {
            // The lookup takes the assist group, the voucher's org and booked date, and the
            // account's receive type. A null result keeps the entry out of the map.
            Long receiveOrg = NoticeUtils.getReceiveOrgByAssgrpIdWithGivenType(orgs, entry.getLong("assgrp"),
                    entry.getLong("org"), entry.getDate("bookeddate"), accountTypes.get(entry.getLong("account")));
            if (receiveOrg != null) {
                receiveOrgs.put(entry.getLong("entryid"), receiveOrg);
            }
        }
        return receiveOrgs;
    }

    @Override
    protected void fillEntryFields(DynamicObject notice, Row entry) {
        // Entry direction "1" takes the debit columns and any other value takes the credit
        // columns. For example, entrydc "1" with debitori 100 gives amount 100. A missing amount
        // becomes zero.
        boolean debit = "1".equals(entry.getString("entrydc"));
        notice.set("account", entry.getLong("account"));
        notice.set("assgrp", entry.getLong("assgrp"));
        notice.set("entrydc", entry.getString("entrydc"));
        notice.set("amount", amount(entry, debit ? "debitori" : "creditori"));
        notice.set("localcur", entry.getLong("localcur"));
        notice.set("locamount", amount(entry, debit ? "debitlocal" : "creditlocal"));
    }
}
