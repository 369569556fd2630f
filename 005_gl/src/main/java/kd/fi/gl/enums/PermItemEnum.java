/*
 * Holds string constants for the general ledger: GL_APPID, the application id that GLBillParamEnum
 * passes when reading parameters, and one permission item id for each operation named in the
 * comments below, such as view, audit or print. It is a plain class of constants, not an enum, so
 * there is nothing to iterate; code refers to each field by name. The ids are opaque and must be
 * copied exactly.
 */
package kd.fi.gl.enums;

public class PermItemEnum {
	
	/**
	 * applicaitonId
	 */
	public static final String GL_APPID = "83bfebc8000017ac";
	
	/**
	 * 查看
	 */
	public static final String VIEW = "47150e89000000ac";
	
	/**
	 * 新增
	 */
	public static final String ADDNEW = "47156aff000000ac";
	
	/**
	 * 修改
	 */
	public static final String EDIT = "4715a0df000000ac";
	
	/**
	 * 调整
	 */
	public static final String ADJUST = "0A3J+YT5CUD4";
	
	/**
	 * 删除
	 */
	public static final String DELETE = "4715e1f1000000ac";
	
	/**
	 * 废弃
	 */
	public static final String DISABLE = "47160c2b000000ac";
	
	/**
	 * 审核
	 */
	public static final String AUDIT = "47162f66000000ac";
	
	/**
	 * 反审核
	 */
	public static final String ANTIAUDIT = "47165e8e000000ac";
	
	/**
	 * 撤销
	 */
	public static final String ANTIDISABLE = "4730fc5d000000ac";
	
	/**
	 * 导出
	 */
	public static final String EXPORTEXCEL = "0YH1MN9OTQ4J";

	/**
	 * 预置
	 */
	public static final String PRESET = "0YH1QK63ECUV";
	
	/**
	 * 打印
	 */
	public static final String PRINT = "4730fc9e000000ac";
	
	/**
	 * 分配账号
	 */
	public static final String ASSIGN = "80513208000000ac";
	
	/**
	 * 分配查询
	 */
	public static final String ASSIGNQUERY = "16G+KEKP9Z59";
	
	/**
	 * 导入
	 */
	public static final String EXPORT = "4730fc9f000004ae";
}
