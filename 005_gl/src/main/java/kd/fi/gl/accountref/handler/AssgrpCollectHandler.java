package kd.fi.gl.accountref.handler;

import java.util.HashSet;
import java.util.Set;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

/**
 * Collects the assist groups of the old balances and loads their values into the assist cache in
 * one pass, so the transfer step finds every old group's values there.
 */
public class AssgrpCollectHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        // Null and 0 are left out, matching the check in the assist cache.
        Set<Long> assgrpIds = new HashSet<>(INIT_CAPACITY);
        for (AbstractBalData balData : context.getOldBalDatas()) {
            Long assgrpId = balData.getAssgrpId();
            if (assgrpId != null && assgrpId != 0L) {
                assgrpIds.add(assgrpId);
            }
        }
        // No query when none of the old rows has an assist group.
        if (!assgrpIds.isEmpty()) {
            context.getAssistCache().cacheOldAssvals(assgrpIds);
        }
    }
}
