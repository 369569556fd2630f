/*
 * Recounts the vouchers and entries behind each stored voucher-count group and fails on the first
 * mismatch. For each account book's current period, VoucherCountHelper.queryVoucherForCount
 * supplies a map from a VoucherCount key to a pair of expected counts. The key's fields become
 * equality filters, and the vouchers and entries matching them are counted again. The first key
 * whose voucher or entry count differs saves one result naming that key and returns false. Keys
 * and books after it are not checked.
 */
package kd.fi.gl.checktools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.voucher.count.VoucherCount;
import kd.fi.gl.voucher.count.VoucherCountHelper;

public class CheckVoucherCountTask implements FIDataCheckTask {

    @Override
    public boolean execute() {
        // No filter is passed, so every account book is read.
        DynamicObjectCollection collection = QueryServiceHelper.query("gl_accountbook", "org,bookstype,curperiod", null);
        for (DynamicObject dyn : collection) {
            long org = dyn.getLong("org");
            long booktype = dyn.getLong("bookstype");
            long period = dyn.getLong("curperiod");
            Map<VoucherCount, Tuple<Integer, Integer>> voucherCountTupleMap = VoucherCountHelper.queryVoucherForCount(org, booktype, period);

            for (Map.Entry<VoucherCount, Tuple<Integer, Integer>> entry : voucherCountTupleMap.entrySet()) {
                VoucherCount voucherCount = entry.getKey();
                Tuple<Integer, Integer> count = entry.getValue();
                // One equality filter per key field narrows the recount to the vouchers that share
                // every field of the key. Adding a field to the key means adding a filter here
                // too.
                List<QFilter> qFilterList = new ArrayList<>(8);
                qFilterList.add(new QFilter("org", "=", voucherCount.getOrg()));
                qFilterList.add(new QFilter("booktype", "=", voucherCount.getBooktype()));
                qFilterList.add(new QFilter("period", "=", voucherCount.getPeriod()));
                qFilterList.add(new QFilter("bookeddate", "=", voucherCount.getBookedDate()));
                qFilterList.add(new QFilter("billstatus", "=", voucherCount.getBillSatus()));
                qFilterList.add(new QFilter("ischeck", "=", voucherCount.getIsCheck()));
                qFilterList.add(new QFilter("ispost", "=", voucherCount.getIsPost()));
                qFilterList.add(new QFilter("sourcetype", "=", voucherCount.getSourceType()));
                qFilterList.add(new QFilter("mainstatus", "=", voucherCount.getMainStatus()));
                qFilterList.add(new QFilter("suppstatus", "=", voucherCount.getSuppStatus()));
                // Both counts must match exactly. A copy of the filter
                // list is passed to the first query, so changes it makes cannot reach the second.
                if (Math.abs(count.item1 - VoucherCountHelper.queryVoucherCount(new ArrayList<>(qFilterList))) == 0
                        && Math.abs(count.item2 - VoucherCountHelper.queryEntryCount(qFilterList)) == 0) continue;
                // item1 is compared with the voucher count and item2 with the entry count. A key
                // expecting (3, 7) passes only when 3 vouchers and 7 entries match.
                FIDataCheckUtil.saveResult("checkVoucherCount", "gl", false,
                        String.format(ResManager.loadKDString("数据问题：凭证计数不正确，%1$s。", "CheckVoucherCountTask_0", "fi-gl-common", new Object[0]), voucherCount.toString()),
                        "kd.fi.gl.task.CheckVoucherCountTask");
                return false;
            }
        }

        // Reached only when every key of every book matched, which includes the case of no books
        // or no keys.
        return true;
    }
}
