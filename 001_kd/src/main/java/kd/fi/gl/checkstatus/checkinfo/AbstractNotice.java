/*
 * Wraps a notice DynamicObject and exposes its organisation, voucher, entry, direction, date and
 * original-amount fields through typed getters. Subclasses supply the local-currency amount, its
 * direction and currency, the main data id and the amount comparisons. The notice must be set
 * through setNotice before any getter is called.
 */
package kd.fi.gl.checkstatus.checkinfo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.constant.GLField;

public abstract class AbstractNotice {
	private DynamicObject notice;
	protected DynamicObject getNotice() {
		return notice;
	}

	protected void setNotice(DynamicObject notice) {
		this.notice = notice;
	}
	
	public Object get(String key) {
		return notice.get(key);
	}
	
	protected long getOrgId() {
		return notice.getLong("org_id");
	}
	
	public long getId() {
		return notice.getLong("id");
	}
	
	public Date getDate() {
		return notice.getDate("bookeddate");
	}

	/**
	 * Compares the raw field values with equals, so sendorg_id must be present; the result is true
	 * only when the sending org is the notice's own org.
	 */
	public boolean getType() {
		return notice.get("sendorg_id").equals(notice.get("org_id"));//false对方协同，true本方协同
	}

	public String getDc() {
		return notice.getString("entrydc");
	}

	public Long getEntryId() {
		return notice.getLong("voucherentry");
	}

	public long getSendOrgId() {
		return notice.getLong("sendorg_id");
	}

	public long getReceiveOrgId() {
		return notice.getLong("receiveorg_id");
	}

	public Long getVoucherId() {
		return notice.getLong("voucher");
	}
	
	public abstract boolean isLocCheckEnable();//本位币核算主体金额控制

	public BigDecimal getOriAmount() {
		return notice.getBigDecimal("amount");
	}
	
	public Long getOriCurrencyId() {
		return notice.getLong(GLField.id_("currency"));
	}
	
	public abstract boolean compareOriAmount(Object amount);
	
	/**
	 * 比较本位币核算主体本位币金额
	 */
	public abstract boolean compareLocAmount(Object amount);
	
	public abstract BigDecimal getLocAmount();

	public abstract String getLocAmountDc();//借贷方向

	public abstract String getOriAmountDc();//借贷方向

	public abstract Long getLocCurrencyId();
	public abstract Long getMainDataId();//交易主体id
}
