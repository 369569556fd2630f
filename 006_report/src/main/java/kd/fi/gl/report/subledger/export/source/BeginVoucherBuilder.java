package kd.fi.gl.report.subledger.export.source;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;
import kd.fi.gl.util.GLUtil;

/**
 * Opening rows from vouchers: when the ledger is queried by date, the vouchers of the first
 * period booked before the start date belong to the opening balance. They are read with the
 * voucher fields and tagged as opening rows ("1"); other queries have none.
 */
public class BeginVoucherBuilder extends VoucherSourceBuilder {

    public BeginVoucherBuilder(Long[] orgs) {
        super(orgs);
    }

    @Override
    public DataSet build() {
        // Only search type "2" (by date) can have opening vouchers; any other search type gets an
        // empty set, so the union of sources still lines up.
        if (!"2".equals(filterInfo.getString("searchtype"))) {
            return GLUtil.getEmptyDS(this.getClass());
        }
        SubLedgerQueryContext.getCurrent().timer.time("begin voucher begin.");
        Long startPeriod = context.getStartPeriod(orgs[0]);
        Date startDate = context.getStartDate();
        List<QFilter> filters = new ArrayList<>(16);
        for (QFilter filter : buildVoucherFilter(filterInfo, orgs)) {
            String property = filter.getProperty();
            // The shared filter's period and date conditions cover the queried range and would
            // exclude these earlier vouchers, so they are dropped here and replaced below.
            if (!"period".equals(property) && !"bookeddate".equals(property)) {
                filters.add(filter);
            }
        }
        // Only the first org's start period, and only days before the start date: for a start date
        // of the 10th, vouchers booked on the 1st to the 9th of that period.
        filters.add(new QFilter("period", "=", startPeriod));
        filters.add(new QFilter("bookeddate", "<", startDate));

        String selectField = getSelectField(SubLedgerColumnManager::getVoucherSelectors);
        // Dimensions without a mapped field are read as voucher entry fields.
        String order = context.getOrderDimensions().stream()
            .map(k -> orderFieldsMap.getOrDefault(k, "entries." + k))
            .collect(Collectors.joining(", "));
        DataSet set = new ExportDimVchQuery(filterInfo).query(filters.toArray(new QFilter[0]), selectField,
            order, -1);
        SubLedgerQueryContext.getCurrent().timer.time("begin voucher done.");
        return set.addField("1", "rowtype");
    }
}
