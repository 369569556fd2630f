/*
 * Adds only the createtime key to the inherited GLField names.
 */
package kd.fi.gl.constant.reciprocal;

import kd.fi.gl.constant.GLField;

/**
 * Description 未核销流水miniCube的字段定义
 */
public class UnAcccurrentStatus extends GLField {

    public static final String CREATETIME = "createtime";
    
}
