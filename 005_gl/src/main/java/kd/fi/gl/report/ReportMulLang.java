/*
 * Returns the localized "total" caption from the fi-gl-common resources.
 */
package kd.fi.gl.report;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

public class ReportMulLang {

    @SdkDeprecated
    public static String getHeJi() {
        return ResManager.loadKDString("合计", "ReportMulLang_0", "fi-gl-common");
    }

}
