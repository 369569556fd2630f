/*
 * Records changes made to the balance, account balance and cash flow tables. getDataId2Log turns
 * grouped balance data into a map from data id to DataChangeLog, which several record methods then
 * take as input alongside the affected rows. Instances come from create, which wraps a
 * BalChangeLoggerImpl in a JDK dynamic proxy whose handler is an ExceptionProxyHandler, so every
 * interface call passes through that handler first.
 */
package kd.fi.gl.interfaces.service.bal.log;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.balcal.Data;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.balcal.log.BalChangeAction;
import kd.fi.gl.balcal.log.BalChangeLoggerImpl;
import kd.fi.gl.balcal.log.ChangeType;
import kd.fi.gl.balcal.log.DataChangeLog;
import kd.fi.gl.balcal.log.ExceptionProxyHandler;

/**
 * 余额变化日志记录器
 */
public interface BalChangeLogger {
    /**
     * Physical table names of the three logged tables: balance, account balance and cash flow.
     */
    String TABLE_BAL = "T_GL_BALANCE";
    String TABLE_ACCBAL = "T_GL_ACCTBALANCE";
    String TABLE_CF = "T_GL_CASHFLOW";

    <D extends Data, K extends Key> Map<String, DataChangeLog> getDataId2Log(String tableName, Map<K, List<D>> dataMap);

    void recordRemoveData(String tableName, Object[] row, Map<String, DataChangeLog> dataId2Log, BalChangeAction action);

    void recordUpdateEndPeriod(String tableName, List<Object[]> row, Map<String, DataChangeLog> dataId2Log, boolean incrTrans);

    void recordInsertData(String tableName, List<Object[]> row, boolean isReinitDelBal, int changeType);

    void recordInsertDyo(String tableName, List<DynamicObject> row, BalChangeAction action, int type);

    void recordUpdateBal(String tableName, List<Object[]> row, Map<String, DataChangeLog> dataId2Log, boolean incrTrans);

    void recordInitUpdateBal(String tableName, List<Object[]> row, Map<String, DataChangeLog> dataId2Log);

    void recordUpdateCurrYBal(String tableName, List<Object[]> row, Map<String, DataChangeLog> dataId2Log, boolean incrTrans);

    void recordUpdateLaterYBal(String tableName, List<Object[]> row, Map<String, DataChangeLog> dataId2Log, boolean incrTrans);

    void recordDataChangeSource(String tableName, List<Long> changeIds);

    void recordInitUpdateCF(List<DynamicObject> row, int changeType);

    //余额导入记录日志方法
    void recordBalTransData(SingleAccountRefContext executorContext, String tableName, List<AbstractBalData> targetBalData, ChangeType type, long[] key);

    static BalChangeLogger create(){
        // The proxy uses this interface's class loader and implements only this interface, so the
        // cast to BalChangeLogger holds; each method call reaches the ExceptionProxyHandler, which
        // holds the wrapped BalChangeLoggerImpl.
        return (BalChangeLogger) Proxy.newProxyInstance(
                BalChangeLogger.class.getClassLoader(),
                new Class[]{BalChangeLogger.class},
                new ExceptionProxyHandler(new BalChangeLoggerImpl())
        );
    }
}
