/*
 * Runs MainPresetAccount's designation unchanged, except that each row's assist group is read from
 * the maincfassgrp column.
 */
package kd.fi.gl.cashflow.fill.preset;

import kd.bos.algo.Row;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;

public class MainPresetHistoryCfItem extends MainPresetAccount {
	public MainPresetHistoryCfItem(CfItemFilledContext filledCtx) {
		super(filledCtx);
	}

	@Override
	public Long getAssgrp(Row row) {
		return row.getLong("maincfassgrp");
	}
}
