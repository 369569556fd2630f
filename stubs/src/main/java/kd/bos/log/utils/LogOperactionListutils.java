// Stand-in for the platform type kd.bos.log.utils.LogOperactionListutils: not the real platform, only what the general ledger calls.
package kd.bos.log.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class LogOperactionListutils {
    /** A row meta with one more field at the end. */
    public static RowMeta rowMetaAddField(RowMeta meta, String name, DataType type) {
        List<Field> fields = new ArrayList<>(Arrays.asList(meta.getFields()));
        fields.add(new Field(name, type));
        return new RowMeta(fields);
    }
}
