package kd.fi.gl.accountref.handler.untrans;

import kd.fi.gl.accountref.handler.SaveBalDataHandler;

/**
 * Last step of undoing a transfer: writes the reduced balances and deletes the emptied ones, the
 * same way a transfer saves its balances.
 */
public class UnTransSaveBalDataHandler extends SaveBalDataHandler {
}
