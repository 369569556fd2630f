/*
 * Holds field key strings for ACNoticeScheme records: an id, the check item, its descriptions, the
 * enable flag and order, and the entry collection key.
 */
package kd.fi.gl.notice.constant;

public class ACNoticeScheme {
	
	public static final String ID = "id";
	
	public static final String CHECKITEM = "checkitem";
	
	public static final String CHECKITEMDESC = "checkitemdesc";
	
	public static final String CHECKDESC = "checkdesc";
	
	public static final String CHECKENABLE = "checkenable";
	
	public static final String CHECKORDER = "checkorder";

	public static final String ENTRYENTITY = "entryentity";
}
