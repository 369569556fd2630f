package kd.fi.gl.enums;

/**
 * Tells the FIFO simulation which caller is running: balance log, recalculation or age query.
 */
public enum FiFoSimulateCalScene {
	/**
	 * 余额变动日志
	 */
	BALANCE_LOG,
	
	/**
	 * 重算
	 */
	RE_CALCULATE,
	
	/**
	 * 库龄查询
	 */
	AGE_QUERY,
}
