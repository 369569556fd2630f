/*
 * Expands balance rows that each cover the periods from their period up to, but not including,
 * their endperiod. Each such row becomes one FlatBalanceRow for every requested period it covers.
 * The assist-group ids of all rows are gathered first and looked up together in gl_assist, so each
 * FlatBalanceRow can get its flex-field values without another query. Output is grouped by flat
 * period in ascending order.
 */
package kd.fi.gl.business.service.olap.balflat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.interfaces.service.olap.balflat.IBalanceFlatService;

/**
 * 余额摊平服务
 */
public class BalanceFlatServiceImpl implements IBalanceFlatService {
    @Override
    public List<FlatBalanceRow> flatBalance(List<PersistedArrayRow> rows, List<Long> flatPeriods) {
        // An empty list of rows returns an empty list before any row meta is read from the first
        // row.
        if (CollectionUtils.isEmpty(rows)) {
            return new ArrayList<>();
        }
        // Field indices come from the first row's meta and are reused for every row, so all rows
        // must share that layout.
        RowMeta rowMeta = rows.get(0).getRowMeta();
        int hgIdx = rowMeta.getFieldIndex("assgrp");
        int periodIdx = rowMeta.getFieldIndex("period");
        int endPeriodIdx = rowMeta.getFieldIndex("endperiod");

        Set<Long> hgIds = rows.stream().map(r -> r.getLong(hgIdx)).collect(Collectors.toSet());
        Map<Long, Map<String, String>> assistGroupMap = queryAssistGroupMap(hgIds);

        // Every flat period is seeded with a list up front, so the get call below never returns
        // null. TreeMap keeps the lists in ascending period order whatever order flatPeriods has.
        // A period listed twice in flatPeriods adds each covering row twice.
        Map<Long, LinkedList<FlatBalanceRow>> period2Rows = new TreeMap<>();
        flatPeriods.forEach(flatPeriod -> period2Rows.put(flatPeriod, new LinkedList<>()));

        for (PersistedArrayRow row : rows) {
            Long period = row.getLong(periodIdx);
            Long endPeriod = row.getLong(endPeriodIdx);
            Long assgrp = row.getLong(hgIdx);
            for (Long flatPeriod : flatPeriods) {
                // The range is half-open: a row with period 3 and endperiod 6 yields rows for flat
                // periods 3, 4 and 5, but not 6.
                if (period <= flatPeriod && flatPeriod < endPeriod) {
                    // assistGroupMap has no entry when gl_assist holds no record for the id, so
                    // the row may get a null map.
                    period2Rows.get(flatPeriod).add(new FlatBalanceRow(row, flatPeriod, assistGroupMap.get(assgrp)));
                }
            }
        }
        return period2Rows.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    Map<Long, Map<String, String>> queryAssistGroupMap(Set<Long> hgIds) {
        // Reads the assvals JSON of each requested id and turns it into a map from flex field to
        // string value; if an id comes back more than once, only the first row counts.
        Map<Long, Map<String, String>> assgrpMap = new HashMap<>(1);
        try (DataSet assgrp = QueryServiceHelper.queryDataSet(this.getClass().getName() + "assgrp",
                "gl_assist", "id, assvals", new QFilter("id", "in", hgIds).toArray(), null)) {
            for (Row row : assgrp) {
                Long id = row.getLong("id");
                String assval = row.getString("assvals");
                assgrpMap.computeIfAbsent(id, key -> {
                    // Every JSON value is kept as its toString form, so numbers and strings alike
                    // come out as text.
                    Map<String, Object> jsonObj = JSON.parseObject(assval, Map.class);
                    Map<String, String> assValMap = new HashMap<>(jsonObj.size());
                    jsonObj.forEach((flexField, val) -> assValMap.put(flexField, val.toString()));
                    return assValMap;
                });
            }
        }
        return assgrpMap;
    }
}
