/*
 * Gives the notice list its check report form and the check log entity of gl_acnotice.
 */
package kd.fi.gl.formplugin;

/**
 * 往来通知单（gl_acnotice）列表插件：勾稽打开往来通知核对报表，勾稽明细取往来通知单勾稽关系
 */
public class ACNoticeList extends AbstractNoticeList {

    @Override
    protected String getNoticeCheckFormId() {
        return "gl_rpt_acnotice";
    }

    @Override
    protected String getCheckLogEntity() {
        return "gl_acnotice_relation";
    }
}
