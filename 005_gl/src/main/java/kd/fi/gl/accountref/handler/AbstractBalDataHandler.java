package kd.fi.gl.accountref.handler;

import kd.bos.db.DBRoute;

/**
 * Base of the balance transfer steps.
 */
public abstract class AbstractBalDataHandler implements IBalDataHandler {

    protected static final DBRoute gl = DBRoute.of("gl");

    protected static final int INIT_CAPACITY = 1024;
}
