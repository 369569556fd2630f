/*
 * Maps a set of ids of one entity to their number strings in one call.
 */
package kd.fi.gl.interfaces.service;

import java.util.Map;
import java.util.Set;

public interface IBaseDataService {
    public Map<Long, String> batchGetNumberById(String entity, Set<Long> ids);
}
