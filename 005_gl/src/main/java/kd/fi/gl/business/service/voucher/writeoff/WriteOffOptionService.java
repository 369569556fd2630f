/*
 * Serializes a map of booked dates keyed by Long ids into JSON under one option variable and
 * parses it back. A read sees only what was written to that same OperateOption.
 */
package kd.fi.gl.business.service.voucher.writeoff;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.vo.voucher.BookedDate;
import kd.sdk.annotation.SdkDeprecated;

public class WriteOffOptionService {
    @SdkDeprecated
    public static void setBookedDate(OperateOption operateOption, Map<Long, BookedDate> bookedDateMap) {
        // A null option or map leaves the option untouched, so a later read returns an empty map.
        if (operateOption == null || bookedDateMap == null) {
            return;
        }
        try {
            operateOption.setVariableValue(BOOKED_DATE, JSONUtils.toString(bookedDateMap));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<Long, BookedDate> getBookedDate(OperateOption operateOption) {
        if (operateOption == null) {
            return new HashMap<>(2);
        }
        // An absent variable falls back to "", which yields a new mutable map rather than null.
        String value = operateOption.getVariableValue(BOOKED_DATE, "");
        if (StringUtils.isEmpty(value)) {
            return new HashMap<>(2);
        }
        try {
            // Keys are read as Long and values as BookedDate, and a parse failure is rethrown
            // unchecked.
            Map<Long, BookedDate> bookedDateMap = JSONUtils.cast(value, Map.class, new Class[]{Long.class, BookedDate.class});
            return bookedDateMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final String BOOKED_DATE = "bookeddate";
}
