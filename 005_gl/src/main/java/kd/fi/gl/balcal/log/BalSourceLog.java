package kd.fi.gl.balcal.log;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Links an account balance change to the balance log row that caused it.
 */
@DataEntityTypeAttribute(name = "gl_balsource_log")
public class BalSourceLog extends ChangeSourceLog {
}
