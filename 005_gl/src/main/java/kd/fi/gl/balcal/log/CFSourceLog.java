package kd.fi.gl.balcal.log;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * Links a cash-flow balance change to the cash-flow log row that caused it.
 */
@DataEntityTypeAttribute(name = "gl_cfsource_log")
public class CFSourceLog extends ChangeSourceLog {
}
