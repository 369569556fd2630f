package kd.fi.gl.constant;

import kd.bos.db.DBRoute;
import kd.fi.gl.util.GLUtil;

/**
 * Shared constants of the general ledger: its database route and the factor that makes a period
 * id from a period type.
 */
public class GLConstants {

    public static final DBRoute GL_DBRoute = DBRoute.of("gl");

    /**
     * Same value as GLUtil.TYPE_PERIOD_L; change it there.
     */
    public static final Long TYPE_PERIOD_L = GLUtil.TYPE_PERIOD_L;
}
