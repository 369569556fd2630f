/*
 * Extends the AccCurrent field constants with the table and entity names for unwritten-off current
 * records, plus the fields that tie them to write-off records and write-off dates.
 */
package kd.fi.gl.constant.reciprocal;

import kd.fi.gl.constant.AccCurrent;

public class UnAcccurrent extends AccCurrent{
    public static String Table = "t_gl_unacccurrent";
    public static String ENTITY = "gl_unacccurrent";

    /**
     * @Description   核销流水记录ID字段
     */
    public static String RECORDID = "recordid";

    /**
     * @Description   外币核销流水核销日期字段
     */
    public static String FORWRITEOFFDATE = "forwriteoffdate";

    /**
     * @Description   本币核销流水核销日期字段
     */
    public static String LOCALWRITEOFFDATE = "localwriteoffdate";

    /**
     * @Description 原点刷新标识
     */
    public static String ISORIGINPOINT = "isoriginpoint";
}
