/*
 * Holds the vouchers parsed from import source rows and, as each one is added, gathers the lookup
 * keys later steps need. These are the distinct organization, book type and period numbers, the
 * earliest and latest booked dates, and the base-data numbers used in entries, grouped by
 * dimension field and organization. The public constructor wraps each source map in a
 * VoucherImportInfo and passes it through add, and the getters expose the aggregates afterwards.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 凭证导入数据集合
 * 
 *
 */
public class VoucherImportDataCollection extends ArrayList<VoucherImportInfo> {

    /**
     * 组织编码集合
     */
    private final Set<String> orgNumberSet;
    /**
     * 账簿类型
     */
    private final Set<String> bookTypeNumberSet;
    /**
     * 会计期间编码集合
     */
    private final Set<String> periodNumberSet;
    /**
     * 导入凭证日期最小值
     */
    private Date minDate;

    /**
     * 导入凭证日期最大值
     */
    private Date maxDate;

    /**
     * table<核算维度字段, 组织编码，基础数据编码集合>
     */
    private final Table<String, String, Set<String>> flex_org_baseDataNums;

    /**
     * Presizes the list and the three number sets with the expected voucher count; the table grows
     * as entries arrive.
     */
    protected VoucherImportDataCollection(int size) {
        super(size);
        this.orgNumberSet = new HashSet<>(size);
        this.bookTypeNumberSet = new HashSet<>(size);
        this.periodNumberSet = new HashSet<>(size);
        this.flex_org_baseDataNums = HashBasedTable.create();
    }

    public VoucherImportDataCollection(List<Map<String, Object>> sourceDataList) {
        this(sourceDataList.size());
        for (Map<String, Object> sourceDataInfoMap : sourceDataList) {
            VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceDataInfoMap);
            add(voucherImportInfo);
        }
    }

    /**
     * Only this method updates the aggregates. Other inherited ArrayList mutators such as addAll
     * or remove leave them unchanged, and the method is final so subclasses cannot bypass it.
     */
    @Override
    public final boolean add(VoucherImportInfo voucherImportInfo) {
        boolean add = super.add(voucherImportInfo);
        if (add) {
            this.orgNumberSet.add(voucherImportInfo.getOrgNumber());
            this.bookTypeNumberSet.add(voucherImportInfo.getBookTypeNumber());
            this.periodNumberSet.add(voucherImportInfo.getPeriodNumber());

            // 凭证日期最小与最大值赋值
            Date bookedDate = voucherImportInfo.getBookedDate();
            // A null booked date is taken only while nothing has been recorded yet; after that,
            // nulls are ignored. Example: day 5, then null, then day 2 leaves min at day 2 and max
            // at day 5.
            if (minDate == null || (bookedDate != null && minDate.compareTo(bookedDate) > 0)) {
                minDate = bookedDate;
            }
            if (maxDate == null || (bookedDate != null && maxDate.compareTo(bookedDate) < 0)) {
                maxDate = bookedDate;
            }

            // 结果集(key维度字段，value维度下的基础数据编码集合)，按组织归并
            Map<String, Set<String>> flexFieldBaseDataNumsMap =
                voucherImportInfo.getVoucherImportEntryInfoCollection().getFlexFieldBaseDataNumsMap();
            for (Map.Entry<String, Set<String>> entry : flexFieldBaseDataNumsMap.entrySet()) {
                Set<String> baseDataNums = flex_org_baseDataNums.get(entry.getKey(), voucherImportInfo.getOrgNumber());
                // The first set for a dimension field and organization is copied from the entry
                // collection's set, so later merges from other vouchers never modify that entry
                // collection's own set.
                if (baseDataNums == null) {
                    baseDataNums = new HashSet<>(entry.getValue());
                } else {
                    baseDataNums.addAll(entry.getValue());
                }
                flex_org_baseDataNums.put(entry.getKey(), voucherImportInfo.getOrgNumber(), baseDataNums);
            }
        }
        return add;
    }

    protected List<Map<String, Object>> getSourceDataList() {
        // Returns each voucher's original source map in list order.
        return this.stream().map(VoucherImportInfo::getSourceDataInfoMap).collect(Collectors.toList());
    }

    protected Set<String> getOrgNumberSet() {
        return this.orgNumberSet;
    }

    protected Set<String> getBookTypeNumberSet() {
        return this.bookTypeNumberSet;
    }

    protected Set<String> getPeriodNumberSet() {
        return this.periodNumberSet;
    }

    protected Date getMinDate() {
        return this.minDate;
    }

    protected Date getMaxDate() {
        return this.maxDate;
    }

    protected Table<String, String, Set<String>> getFlex_org_baseDataNums() {
        return flex_org_baseDataNums;
    }

}
