/*
 * Fixes the two ids the inherited notice list asks for; each override returns a constant and keeps
 * no state.
 */
package kd.fi.gl.formplugin;

/**
 * 现金流量通知单（gl_cfnotice）列表插件：勾稽打开现金流量通知核对报表，勾稽明细取现金流量通知单勾稽关系
 */
public class CFNoticeList extends AbstractNoticeList {

    @Override
    protected String getNoticeCheckFormId() {
        return "gl_rpt_cfnotice";
    }

    @Override
    protected String getCheckLogEntity() {
        return "gl_cfnotice_relation";
    }
}
