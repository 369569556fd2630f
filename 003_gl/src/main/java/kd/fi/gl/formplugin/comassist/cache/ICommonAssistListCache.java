/*
 * Declares where the organization and book type IDs picked in a common search are read and stored.
 */
package kd.fi.gl.formplugin.comassist.cache;

import java.util.List;

public interface ICommonAssistListCache {

    List<Long> getCommonSearchOrgIds();

    void setCommonSearchOrgIds(List<Long> orgIds);

    List<Long> getCommonSearchBookTypeIds();

    void setCommonSearchBookTypeIds(List<Long> bookTypeIds);
}
