/*
 * Pairs each closing job source with the adapter that builds its jobs. Each adapter instance is
 * created once with the enum and shared by all callers.
 */
package kd.fi.gl.business.service.closeperiod.job;

import kd.fi.gl.business.service.closeperiod.job.impl.adp.APIClosePeriodJobAdapter;
import kd.fi.gl.business.service.closeperiod.job.impl.adp.GLCloseFormJobAdapter;

public enum ClosePeriodJobType {
    OLD_GL_FORM(new GLCloseFormJobAdapter()),
    GL_API(new APIClosePeriodJobAdapter());
    private final IClosePeriodJobAdapter<?> adapter;

    ClosePeriodJobType(IClosePeriodJobAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public IClosePeriodJobAdapter<?> getAdapter() {
        return adapter;
    }
}
