/*
 * Base class for the check-and-repair services, holding field-name constants for id, masterid and
 * checktype.
 */
package kd.fi.gl.reciprocal.datarepair.service;

public abstract class AbstractDataCheckAndRepairService implements IDataCheckAndRepairService {
	
	public static final String ID = "id";
	public static final String MASTERID = "masterid";
	public static final String CHECKTYPE = "checktype";
	
}
