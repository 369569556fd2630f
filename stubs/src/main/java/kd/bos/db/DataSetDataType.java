// Stand-in for the platform type kd.bos.db.DataSetDataType: not the real platform, only what the general ledger calls.
package kd.bos.db;

import kd.bos.algo.DataType;

public class DataSetDataType {
    /** The data set column type of a Java class. */
    public static DataType getDataType(Class<?> javaType) {
        return DataType.fromJavaType(javaType);
    }
}
