/*
 * String keys for reciprocal write-off processing: progress and result keys for a running task,
 * column keys for result rows, common field keys, and the write-off way codes, where "0" covers
 * all ways, "1" is manual and "2" is automatic.
 */
package kd.fi.gl.constant.reciprocal;

/**
 * @Description 往来核销处理常量定义
 */
public class ReciprocalConstant {
	public static final String ISFINISH = "isFinish";

	public static final String HASWRITEOFFCOUNT = "haswriteoffcount";

	public static final String ALLCOUNT = "allcount";

	public static final String ISSUCCESS = "isSuccess";

	public static final String TASKID = "taskId";

	public static final String ERRMSG = "errMsg";

	public static final String MANUALWRITEOFF = "manualWriteoff";

	/**
	 * Several column keys differ from their constant names, e.g. COLKEY_ORG is "orgname" and
	 * COLKEY_ASSGRPVALUE is "assval", and COLKEY_BIZDATE is camel-case "bizDate"; code that reads
	 * columns by these keys must use the values exactly as written.
	 */
	public static final String COLKEY_ID = "id";

	public static final String COLKEY_ORG = "orgname";

	public static final String COLKEY_BOOKTYPE = "booktype";

	public static final String COLKEY_ACCOUNT = "accountid";

	public static final String COLKEY_ASSGRP = "assgrp";

	public static final String COLKEY_ASSGRPVALUE = "assval";

	public static final String COLKEY_AMOUNTBAL = "amountbal";
	
	public static final String COLKEY_AMOUNTBALFOR = "amountbalfor";

	public static final String COLKEY_BIZDATE = "bizDate";

	public static final String COLKEY_EXPIREDATE = "expiredate";

	public static final String COLKEY_ROWTYPE = "rowtype";

	public static final String COLKEY_CURRENCYID = "currencyid";
	
	public static final String COLKEY_CURRENCYFOR = "currencyfor";
	
	public static final String COLKEY_CURRENCYLOCAL = "currencylocal";

	public static final String COLKEY_VOUCHERID = "voucherid";

	public static final String COLKEY_DESCRIPTION = "description";

	public static final String COLKEY_BIZNUM = "biznum";

	public static final String COMMON_ASSIST1 = "comassist1";

	public static final String COMMON_ASSIST2 = "comassist2";

	public static final String COMMON_BOOKEDDATE = "bookeddate";

	// 往来核销方式手动
	public static final String WRITEOFFWAY_MANUL = "1";

	// 往来核销方式自动
	public static final String WRITEOFFWAY_AUTO = "2";

	//全部(往来核销方式)
	public static final String WRITEOFFWAY_ALL = "0";

}
