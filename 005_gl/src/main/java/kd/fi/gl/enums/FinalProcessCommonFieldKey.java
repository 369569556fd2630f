/*
 * Maps each period-end processing entity to the keys of its book type and voucher type fields.
 * These keys differ between entities, e.g. "book" for TRANSPL but "accountbooks" for VOUCHERAMORT,
 * so callers look them up here by entity name. Both static lookups scan values() for an exact,
 * case-sensitive entity name match.
 */
package kd.fi.gl.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 期末处理子功能的 单据Entity 统一对外暴露的实体字段
 * 
 * @Description 期末处理子功能单据实体字段定义
 */
@SdkDeprecated
public enum FinalProcessCommonFieldKey {

	/**
	 * 自动转账定义
	 */
	AUTOTRANS("gl_autotrans", "bookstype", "vouchertypeid"),
	/**
	 * 结转损益方案
	 */
	TRANSPL("gl_transplprogram", "book", "vouchertypeid"),
	/**
	 * 凭证摊销方案
	 */
	VOUCHERAMORT("gl_voucheramortacheme", "accountbooks", "vouchertype"),
	/**
	 * 调汇方案
	 */
	ADJUST("gl_adjustexchangerate", "bookstype", "vouchertypeid");

	private String entityName;
	private String booksTypeFieldKey;
	private String voucherTypeFieldKey;

	private FinalProcessCommonFieldKey(String entityName, String booksTypeFieldKey,
			String voucherTypeFieldKey) {
		this.entityName = entityName;
		this.booksTypeFieldKey = booksTypeFieldKey;
		this.voucherTypeFieldKey = voucherTypeFieldKey;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getBooksTypeFieldKey() {
		return booksTypeFieldKey;
	}

	public String getVoucherTypeFieldKey() {
		return voucherTypeFieldKey;
	}

	/**
	 * Returns null for a blank name or for one that matches no entity, so callers must check; e.g.
	 * "gl_transplprogram" returns TRANSPL.
	 */
	public static FinalProcessCommonFieldKey getValueByEntityName(String entityName) {
		if (StringUtils.isNotBlank(entityName)) {
			for (FinalProcessCommonFieldKey value : FinalProcessCommonFieldKey.values()) {
				if (entityName.equals(value.getEntityName())) {
					return value;
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getValueByEntityName but returns only the book type key, e.g. "gl_autotrans"
	 * gives "bookstype"; null when unmatched.
	 */
	public static String getBooksTypeFieldKeyByEntityName(String entityName) {
		if (StringUtils.isNotBlank(entityName)) {
			for (FinalProcessCommonFieldKey value : FinalProcessCommonFieldKey.values()) {
				if (entityName.equals(value.getEntityName())) {
					return value.getBooksTypeFieldKey();
				}
			}
		}
		return null;
	}
}
