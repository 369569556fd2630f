/*
 * Runs cash-flow presets for an organisation, a book type and a date range. preset uses the
 * factory's main preset, presetCf uses its cash-flow preset, and each returns that preset's
 * boolean result.
 */
package kd.fi.gl.service;

import java.util.Date;

import kd.fi.gl.util.cashflow.CashFlowPresetFactory;

public class CashflowDesignServiceImpl implements CashflowDesignService {

    @Override
    public boolean preset(long orgId, long bookTypeId, Date startDate, Date endDate) {
        return CashFlowPresetFactory.createMainPreset().preset(orgId, bookTypeId, startDate, endDate);
    }

    @Override
    public boolean presetCf(long orgId, long bookTypeId, Date startDate, Date endDate) {
        return CashFlowPresetFactory.createCashflowPreset().preset(orgId, bookTypeId, startDate, endDate);
    }

}
