/*
 * Declares lookups in cf table cfTableId that return results as maps keyed by a Long, alongside a
 * set of orgIds.
 */
package kd.fi.gl.acctv2.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ICFItemService {
    Map<Long, Map<String, Long>> queryNumberToId(Set<String> cfNumbers, Set<Long> orgIds, long cfTableId);

    Map<Long, Map<String, Long>> queryRangeNumberToId(List<String> cfRangeNumbers, Set<Long> orgIds, long cfTableId);

    /**
     * Maps each given cf id to a set of leaf ids.
     */
    Map<Long, Map<Long, Set<Long>>> queryCFToLeafId(Set<Long> cfIds, Set<Long> orgIds, long cfTableId);

}
