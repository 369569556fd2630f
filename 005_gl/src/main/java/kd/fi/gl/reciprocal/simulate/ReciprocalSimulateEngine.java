/*
 * Simulates the write-off of each scheme without saving anything. For each scheme it loads the
 * open current-account entries into a task, runs the three write-off units on an in-memory context
 * and reads back the resulting records. run turns the records that still have a balance into rows
 * in the full write-off field layout, followed by flex and common-assist columns. orderWriteOff
 * instead feeds those records into an aging summary per scheme. Both join the per-scheme data sets
 * by union.
 */
package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.AbstractReciprocalLogicUnit;
import kd.fi.gl.reciprocal.AmtEqlWriteOffLogicUnit;
import kd.fi.gl.reciprocal.AmtNoEqlWriteOffLogicUnit;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.VchAgainstWriteOffLogicUnit;
import kd.fi.gl.reciprocal.simulate.balance.result.AgingSumarryResult;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * 仿真核销: runs the write-off of the schemes in memory only and gives the records left unwritten-off
 * (non-zero balance) as a data set in the write-off field layout; nothing is saved.
 */
public class ReciprocalSimulateEngine {

    /**
     * Kept as given; with an empty list, run and orderWriteOff both return null because no data
     * set is ever created.
     */
    private final List<ReciprocalScheme> schemes;

    public ReciprocalSimulateEngine(List<ReciprocalScheme> schemes) {
        this.schemes = schemes;
    }

    /**
     * The records left after the simulated write-off, one row each.
     */
    public DataSet run() {
        // The first scheme's data set becomes the result, and each later one is joined to it by
        // union.
        DataSet result = null;
        for (ReciprocalScheme scheme : schemes) {
            DataSet ds = toDataSet(scheme);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    /**
     * The records left, summed by org, account, currencies and assist values into the aging ranges of each scheme
     * (overdue and undue amounts as of its expire date).
     */
    public DataSet orderWriteOff() {
        DataSet result = null;
        for (ReciprocalScheme scheme : schemes) {
            AgingSumarryResult aging = new AgingSumarryResult(scheme);
            boolean first = true;
            // first is true only for the first record that passes the balance check, so the aging
            // summary can tell that call apart from the ones after it.
            for (ReciprocalRecord record : simulate(scheme)) {
                // A record is kept when either balance is non-zero; for example, local 0 with
                // original 5 still counts.
                if (record.getAmountBal().signum() != 0 || record.getAmountBalFor().signum() != 0) {
                    aging.add(record, first);
                    first = false;
                }
            }
            DataSet ds = aging.agingResult();
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    private DataSet toDataSet(ReciprocalScheme scheme) {
        return toDataSet(scheme, simulate(scheme));
    }

    private List<ReciprocalRecord> simulate(ReciprocalScheme scheme) {
        // The second argument is true here, where the real single-task engine passes false.
        ReciprocalContext context = new ReciprocalContext(scheme, true);
        context.setCurTask(loadTask(scheme));
        // These are the same three units, in the same order, as the real engine: reversal against
        // reversal, then equal amounts, then the rest. Keep both lists in step.
        List<AbstractReciprocalLogicUnit> units = new ArrayList<>(3);
        units.add(new VchAgainstWriteOffLogicUnit());
        units.add(new AmtEqlWriteOffLogicUnit());
        units.add(new AmtNoEqlWriteOffLogicUnit());
        for (AbstractReciprocalLogicUnit unit : units) {
            unit.doAction(context);
        }
        return context.getRecords("-1");
    }

    /**
     * All not fully written-off records of the scheme, by source type.
     */
    private RcpTask loadTask(ReciprocalScheme scheme) {
        List<QFilter> filters = new ArrayList<>(8);
        // With child orgs set, all of them are queried; with none, null or empty, only the
        // scheme's own org is queried.
        if (scheme.getChildOrgs() != null && !scheme.getChildOrgs().isEmpty()) {
            filters.add(new QFilter("org", "in", scheme.getChildOrgs()));
        } else {
            filters.add(new QFilter("org", "=", scheme.getOrg()));
        }
        filters.add(new QFilter("booktype", "=", scheme.getBookType()));
        // An empty account list adds no account filter, so every account of the org and book is
        // loaded.
        if (!scheme.getAccountList().isEmpty()) {
            filters.add(new QFilter("account", "in", scheme.getAccountList()));
        }
        if (!scheme.getCurrencyList().isEmpty() && !scheme.isSynCurrency()) { // in the base currency: every currency
            filters.add(new QFilter("currency", "in", scheme.getCurrencyList()));
        }
        if (scheme.getAssgrpIdList() != null && !scheme.getAssgrpIdList().isEmpty()) {
            filters.add(new QFilter("assgrp", "in", scheme.getAssgrpIdList()));
        }
        Date bookedDate = scheme.getBookedDate();
        if (bookedDate != null) {
            // The booked date is an inclusive upper bound; without one, entries of every date are
            // loaded.
            filters.add(new QFilter("bookeddate", "<=", bookedDate));
        }
        for (Map.Entry<String, Set<Long>> entry : scheme.getComAssistFilterMap().entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                filters.add(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }
        filters.add(new QFilter("status", "in", new String[] {"0", "1"}));
        RcpTask task = new RcpTask();
        // Sorted by booked date and then by id, so entries reach the task in date order with id
        // breaking ties. Try-with-resources closes the data set even if adding an entry fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", "id, sourcetype",
                filters.toArray(new QFilter[0]), "bookeddate, id")) {
            for (Row row : ds) {
                task.addEntryId(row.getString("sourcetype"), row.getLong("id"));
            }
        }
        return task;
    }

    private DataSet toDataSet(ReciprocalScheme scheme, List<ReciprocalRecord> records) {
        // The column order is: every write-off field, then one column per flex field, then one per
        // common assist of the account table. The values below are filled with a running index i
        // in exactly this order, so the two loops must stay aligned.
        List<WriteOffField> fields = RcpWriteOffUtils.writeoffAllField();
        List<String> names = new ArrayList<>(fields.size() + 4);
        List<DataType> types = new ArrayList<>(fields.size() + 4);
        for (WriteOffField field : fields) {
            names.add(field.getFiled());
            types.add(field.getType());
        }
        // a column per dimension (flex field) of the scheme's accounts, as the aging reports filter and WriteOffImpl groups
        List<String> flexFields = new ArrayList<>(scheme.getAssistVOMap().keySet());
        for (String flexField : flexFields) {
            names.add(flexField);
            types.add(WriteOffField.ASSGRPITEM.getType());
        }
        List<CommonAssist> rcpAssists = ComAssistTable.get(scheme.getAccountTableId()).getRcpCommonAssists();
        for (CommonAssist assist : rcpAssists) {
            names.add(CommonAssistUtil.comassistFieldAppendId(assist.getKey()));
            types.add(WriteOffField.LONGTYPE_EXT.getType());
        }
        DataSetBuilder builder = RcpWriteOffUtils.buildWriteOffDs(names, types);
        if (records != null) {
            for (ReciprocalRecord record : records) {
                // A record with both balances at zero is skipped, so fully written-off records
                // give no row.
                if (record.getAmountBal().compareTo(BigDecimal.ZERO) == 0
                        && record.getAmountBalFor().compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Object[] values = new Object[names.size()];
                int i = 0;
                for (WriteOffField field : fields) {
                    // The currency column takes the record's currency directly; a field with no
                    // function gives null.
                    values[i++] = field == WriteOffField.CURRENCYID ? record.getCurrency()
                            : field.getFunction() == null ? null : field.getFunction().apply(record);
                }
                for (String flexField : flexFields) {
                    Object value = record.getAssgrpVals() == null ? null : record.getAssgrpVals().get(flexField);
                    // A value that is missing or not a Number becomes null, and a Number is stored
                    // as a long.
                    values[i++] = value instanceof Number ? ((Number) value).longValue() : null;
                }
                Optional<Map<String, Long>> comAssist = record.getRcpComAssist();
                for (CommonAssist assist : rcpAssists) {
                    // A missing map and a missing key both give 0, because Optional.map turns a
                    // null lookup result into an empty Optional.
                    values[i++] = comAssist.map(m -> m.get(assist.getKey())).orElse(0L);
                }
                builder.append(values);
            }
        }
        return builder.build();
    }
}
