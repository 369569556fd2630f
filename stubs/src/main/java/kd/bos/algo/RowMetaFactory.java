// Stand-in for the platform type kd.bos.algo.RowMetaFactory: not the real platform, only what the general ledger calls.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        return new RowMeta(fields);
    }
}
