/*
 * Column managers of the sub-ledger export implement this to list the fields they add.
 */
package kd.fi.gl.report.subledger.export;

import java.util.List;

import kd.bos.algo.Field;

/**
 * 报表引出的一组输出列
 */
public interface IColumnManager {

    List<Field> getFields();
}
