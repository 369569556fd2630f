/*
 * Extension interface tagged with a BIZCODE string; extCheck takes the send and receive lists and
 * returns a boolean.
 */
package kd.fi.gl.report.notice;

import kd.bos.report.ReportList;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Module            :总账 -  核算通知
 * Description       :核算报表核对扩展点
 *
 *
 */
@SdkDeprecated
public interface INoticeCheck {
    String BIZCODE = "kd.fi.gl.report.notice.ACNoticeFormRpt.afterDoOperation";

    boolean extCheck(ReportList sendList, ReportList receiveList);
}
