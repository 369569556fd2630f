/*
 * Produces one total row per assist-value group by summing local credit and debit over the
 * vouchers the detail query selects. It reuses getBaseFilters from SubsidiaryVoucherDS, adds the
 * assist filters, aggregates gl_voucher grouped by the assist fields and wraps each group in a
 * total row.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryQueryContext;
import kd.fi.gl.report.subsidiary.v2.core.SubsidiaryRowFactory;
import kd.fi.gl.report.subsidiary.v2.core.model.AssistValueGroup;
import kd.fi.gl.report.subsidiary.v2.core.model.SubsidiaryRow;
import kd.fi.gl.util.FlexUtils;

import org.apache.commons.lang3.tuple.Triple;

public class SubsidiaryPeriodTotalDS extends SubsidiaryVoucherDS {
    private static final String CREDIT_SUM = "creditLocal";
    private static final String DEBIT_SUM = "debitLocal";

    @Override
    public Iterable<SubsidiaryRow> getData() {
        SubsidiaryQueryContext context = SubsidiaryQueryContext.getCurrent();
        List<QFilter> filters = getBaseFilters(context);

        // 核算项ORM处理
        List<FlexUtils.AssistFilterEntry> assistEntries = context.getAssistEntries();
        // This is the same assist helper the detail query uses; its right part holds strings of
        // the form "field alias".
        final Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils.buildDynamicORMAssistOnVoucherWithZero(assistEntries, true);
        filters.addAll(triple.getMiddle());
        // Grouping needs bare field names, so everything after the first space is cut off; for
        // example "entries.x ax" becomes "entries.x".
        final String[] assistFields = triple.getRight().stream().map(x -> x.split(" ")[0]).toArray(String[]::new);

        final ORM orm = ORM.create();
        // The ORM is given the extended voucher entity type, so the assist fields and filters
        // resolve against it.
        orm.setDataEntityType("gl_voucher", triple.getLeft());

        VoucherSchema voucherSchema = VoucherSchema.instance;
        String creditSum = String.format("sum(%s) %s", voucherSchema.creditLocal.toFullName(), CREDIT_SUM);
        String debitSum = String.format("sum(%s) %s", voucherSchema.debitLocal.toFullName(), DEBIT_SUM);

        DataSet ds = orm.aggregate("SubsidiaryPeriodTotalDS#getData", "gl_voucher", new String[] {creditSum, debitSum}, filters.toArray(new QFilter[0]), assistFields);
        // The full "field alias" strings serve as select expressions, which gives the assist
        // columns the aliases AssistValueGroup reads; the two sum names are added to the same list
        // the helper returned.
        List<String> assistAlias = triple.getRight();
        assistAlias.add(CREDIT_SUM);
        assistAlias.add(DEBIT_SUM);
        ds = ds.select(assistAlias.toArray(new String[0]));

        List<SubsidiaryRow> sourceRows = new ArrayList<>();
        ds.forEach(row -> {
            BigDecimal creditLocalTotal = row.getBigDecimal(CREDIT_SUM);
            BigDecimal debitLocalTotal = row.getBigDecimal(DEBIT_SUM);

            AssistValueGroup assistValueGroup = AssistValueGroup.create(assistEntries, row, context.isExportAll());
            // The credit total is passed before the debit total.
            sourceRows.add(SubsidiaryRowFactory.createTotalRow(assistValueGroup, creditLocalTotal, debitLocalTotal));
        });

        return sourceRows;
    }
}
