/*
 * Lets any ICashFlowPreset run as a fill strategy: processCfItemAssgrp forwards the context's
 * filter context and page cache to preset(), always with true as the second argument.
 */
package kd.fi.gl.cashflow.fill.preset;

import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.cashflow.fill.CfItemFilledStrategy;
import kd.fi.gl.util.cashflow.ICashFlowPreset;

/**
 * 将主表现金流量预设适配为填充策略
 */
public class MainPresetAdapter implements CfItemFilledStrategy {
	private final ICashFlowPreset preset;
	private CfItemFilledContext filledCtx;

	public MainPresetAdapter(CfItemFilledContext filledCtx, ICashFlowPreset preset) {
		this.filledCtx = filledCtx;
		this.preset = preset;
	}

	@Override
	public void processCfItemAssgrp() {
		preset.preset(filledCtx.getFilterContext(), true, filledCtx.getPageCache());
	}

}
