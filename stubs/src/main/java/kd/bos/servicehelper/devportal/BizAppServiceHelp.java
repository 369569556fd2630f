// Stand-in for the platform type kd.bos.servicehelper.devportal.BizAppServiceHelp: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Business applications (bos_devportal_bizapp: id, number) in the store. */
public class BizAppServiceHelp {
    public static final String ENTITY = "bos_devportal_bizapp";

    public static String getAppIdByAppNumber(String appNumber) {
        List<DynamicObject> apps = ORM.storeLoad(ENTITY, new QFilter[] {new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : String.valueOf(apps.get(0).getPkValue());
    }

    public static String getAppNumberByAppId(String appId) {
        DynamicObject app = ORM.storeGet(ENTITY, appId);
        return app == null ? null : app.getString("number");
    }
}
