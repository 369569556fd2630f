/*
 * Saves change-log entries and source-log entries, each typed as an ISimpleDataEntity subtype.
 */
package kd.fi.gl.interfaces.service.bal.log;

import java.util.List;

public interface IDataChangeLogSaveService<C extends ISimpleDataEntity, S extends ISimpleDataEntity> {
    void recordChangeLog(List<C> changeLogs) ;

    void recordSourceLog(List<S> sourceLogs) ;
}
