package kd.fi.gl.voucher.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 系统生成的凭证在保存时给未编号的凭证分配临时凭证号：按组织、账簿类型、期间、凭证类型分组，
 * 在组内已用的最大数字凭证号之后顺序编号（按最大号的位数补零，至少4位）
 */
public class VchTempNumberService {

    /**
     * Only vouchers with a blank billno are numbered; existing numbers are kept.
     */
    public void setTempNumber(List<DynamicObject> vchDyns) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject vchDyn : vchDyns) {
            if (StringUtils.isBlank(vchDyn.getString("billno"))) {
                // The key looks like "1|2|3|4". LinkedHashMap keeps input order, so numbers follow
                // list order.
                String key = vchDyn.getLong("org_id") + "|" + vchDyn.getLong("booktype_id") + "|"
                        + vchDyn.getLong("period_id") + "|" + vchDyn.getLong("vouchertype_id");
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(vchDyn);
            }
        }
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject first = group.get(0);
            QFilter filter = new QFilter("org", "=", first.getLong("org_id"))
                    .and(new QFilter("booktype", "=", first.getLong("booktype_id")))
                    .and(new QFilter("period", "=", first.getLong("period_id")))
                    .and(new QFilter("vouchertype", "=", first.getLong("vouchertype_id")));
            long max = 0L;
            int width = 4;
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "billno", filter.toArray())) {
                String billno = row.getString("billno");
                // Non-numeric numbers are ignored. Keeping the length under 19 digits keeps
                // Long.parseLong from overflowing.
                if (billno != null && !billno.isEmpty() && billno.chars().allMatch(Character::isDigit) && billno.length() < 19) {
                    long number = Long.parseLong(billno);
                    if (number > max) {
                        max = number;
                        // Width follows the largest number: with max "00012" the width is 5 and
                        // the next number is "00013".
                        width = Math.max(4, billno.length());
                    }
                }
            }
            for (DynamicObject vchDyn : group) {
                max++;
                vchDyn.set("billno", String.format("%0" + width + "d", max));
            }
        }
    }
}
