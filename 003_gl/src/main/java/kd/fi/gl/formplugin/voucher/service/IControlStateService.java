/*
 * Contract supplying the entry field keys used for control state.
 */
package kd.fi.gl.formplugin.voucher.service;

public interface IControlStateService {

    String[] getEntryConfig();
}
