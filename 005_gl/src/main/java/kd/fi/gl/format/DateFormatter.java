/*
 * Turns a date string in one of six year-month-day layouts into a Date at local midnight, and
 * wraps any parse failure in a business exception.
 */
package kd.fi.gl.format;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DateFormatter {

    private DateFormatter(){}

    /**
     * Each bracketed section is optional, so the formatter accepts dashes or slashes with a one-
     * or two-digit month and day.
     */
    private static final DateTimeFormatter YYYY_MM_DD_FORMATTER = DateTimeFormatter.ofPattern(
            "[yyyy-MM-dd][yyyy-M-dd][yyyy-M-d]"
                    +"[yyyy/MM/dd][yyyy/M/dd][yyyy/M/d]");


    /**
     * 字符串按照以下格式解析为日期类型
     *   “yyyy-MM-dd”
     *   “yyyy-M-dd”
     *   “yyyy-M-d”
     *   “yyyy/MM/dd”
     *   “yyyy/M/dd”
     *   “yyyy/M/d”
     *
     * @param dateSource 日期字符串
     * @return {@link Date}
     */
    public static Date yearMonthDayParse(String dateSource){
        try {
            // Only the text before the first space is parsed, so a trailing time part is dropped;
            // midnight is taken in the system default zone.
            return Date.from(
                    LocalDate.parse(dateSource.split(" ")[0], YYYY_MM_DD_FORMATTER)
                            .atStartOfDay(ZoneId.systemDefault())
                            .toInstant());
        }catch(Exception e){
            throw new KDBizException(e.getCause(), new ErrorCode("",
                    String.format(ResManager.loadKDString("日期格式错误，错误原因：%1$s，请使用“yyyy-MM-dd”或“yyyy/MM/dd”。",
                    "DateFormatter_0", "fi-gl-common", new Object[0]), dateSource)));
        }
    }

}
