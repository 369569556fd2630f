/*
 * Runs the main preset once per cash flow item in the per-period map. Before each run, the context
 * is pointed at that item, keeping the current assist group id, and given an extra filter built
 * from that item's periods. The context is changed inside the loop, so each adapter reads the item
 * set just before it.
 */
package kd.fi.gl.cashflow.fill.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.preset.MainPresetAdapter;
import kd.fi.gl.cashflow.fill.preset.MainPresetHistoryCfItem;

import org.apache.commons.lang3.tuple.Pair;

public class HistoryCfItemAssgrpFilled extends AbstractCfItemFilled{

    public HistoryCfItemAssgrpFilled(CfItemFilledContext filledCtx) {
        super(filledCtx);
    }

    @Override
    public void processCfItemAssgrp() {

        Map<Long, List<Long>> cashFlowItemByPeriodMap = filledCtx.getCashFlowItemByPeriodMap();

        for(Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()){

            Long cfItemId = entry.getKey();
            // These two context updates must come before the adapter is built, because it reads
            // the item and filter from the shared context.
            filledCtx.setCfItemIdToAssgrpId(Pair.of(cfItemId , filledCtx.getCfItemIdToAssgrpId().getRight()));
            filledCtx.setExtFilter(getExtQFilter(cfItemId));
            new MainPresetAdapter(filledCtx , new MainPresetHistoryCfItem(filledCtx)).processCfItemAssgrp();
        }
    }

    private QFilter getExtQFilter(Long cfItemId) {


        // Builds the filter from the periods listed for this item; an item missing from the map
        // passes null.
        List<Long> periodIds = filledCtx.getCashFlowItemByPeriodMap().get(cfItemId);

        QFilter filter = baseQFilter(periodIds);
        return appendQFilter(filter);
    }


}
