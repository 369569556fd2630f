/*
 * Holds one aging formula parsed from a positional field list: the entry key, account/assist
 * string, currency, optional expire date, aging-day range, three flags and the common-assist map.
 * AcccurrentParseAction builds it from a request entry. The account-to-item map and the
 * common-assist value ids are filled in later through setters and are read by AccFormulaBuildMap.
 */
package kd.fi.gl.acccurrent.constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.AcctUtil;

public class AcccurrentFormula {
    /**
     * Flag fields arrive as strings; each boolean is true only on an exact match with these
     * constants, so any other value, including null, gives false.
     */
    private static final String IS_UNDUE = "1";
	private static final String CACULATE_BY_EXPIREDATE = "1";
	private static final String IS_LOCALCURRENCY = "-1";
	private String key;
	private String acctAssistListStr;
	private String currencyNumber;
	private Date expireDate;
	private int agingDayFrom;
	private int agingDayTo;
	private boolean isCaculatebyExpireDate;
	private boolean isUnDue;
	/**
	 * Always replaced in the constructor, either by the parsed index-11 value or by the caller's
	 * default map.
	 */
	private Map<String, Set<String>> comAssistMap = new HashMap<>(8);
	private boolean isLocalCurrency;

	//<科目Id，<核算项目名称，该项目值集合/核算项目值>>
	private Map<Long,Map<String, Set<Object>>> acctToAssistMap;
	// 公共辅助核算项及对应平台辅助项Id集合组合，用于辅助核算组合迭代使用
	private Map<String, Set<Long>> comAssistToValIdMap = new HashMap<>(4);

	public AcccurrentFormula(Entry<String, Object> entry, Map<String, Set<String>> defaultComAssistMap)
			throws ParseException {
		this.key = entry.getKey();

		@SuppressWarnings("unchecked")
		List<Object> paramFields = (List<Object>) entry.getValue();
		this.acctAssistListStr = (String) paramFields.get(AcccurrentParamField.IDX_ACCT);
		this.currencyNumber = (String) paramFields.get(AcccurrentParamField.IDX_CURRENCY);
		// A blank expire date leaves expireDate null; otherwise the pattern is yyyy-MM-dd, and a
		// mismatch throws ParseException.
		Object expireObj = paramFields.get(AcccurrentParamField.IDX_EXPIRE_DATE);
		if (!StringUtils.isBlank(expireObj)) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			this.expireDate = simpleDateFormat.parse((String) expireObj);
		}
		// Aging bounds must be numeric strings; for example, "30" and "60" give from 30 and to 60.
		// A non-numeric or null value throws NumberFormatException, which the per-formula catch in
		// parseParam logs and skips.
		this.agingDayFrom = Integer.parseInt((String) paramFields.get(AcccurrentParamField.IDX_AGING_DAY_FROM));
		this.agingDayTo = Integer.parseInt((String) paramFields.get(AcccurrentParamField.IDX_AGING_DAY_TO));
		this.isCaculatebyExpireDate = CACULATE_BY_EXPIREDATE
				.equals(paramFields.get(AcccurrentParamField.IDX_IS_CACULATEBY_EXPIREDATE));
		this.isUnDue = IS_UNDUE.equals(paramFields.get(AcccurrentParamField.IDX_IS_UNDUE));
        // Indexes 10 and 11 are optional; shorter lists keep isLocalCurrency false and use the
        // default common-assist map.
        if (paramFields.size() > AcccurrentParamField.IDX_IS_LOCALCURRENCY) {
            this.isLocalCurrency = IS_LOCALCURRENCY.equals(paramFields.get(AcccurrentParamField.IDX_IS_LOCALCURRENCY));
		}
		// The default map is stored by reference, so formulas without their own value share the
		// context's map.
		this.comAssistMap = paramFields.size() > AcccurrentParamField.IDX_COMMON_ASSIST
				&& StringUtils.isNotBlank(paramFields.get(AcccurrentParamField.IDX_COMMON_ASSIST))
						? AcctUtil.parseComAssistStr((String) paramFields.get(AcccurrentParamField.IDX_COMMON_ASSIST))
						: defaultComAssistMap;
	}

	public String getKey() {
		return key;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public int getAgingDayFrom() {
		return agingDayFrom;
	}

	public int getAgingDayTo() {
		return agingDayTo;
	}

	public boolean isCaculatebyExpireDate() {
		return isCaculatebyExpireDate;
	}

	public boolean isUnDue() {
		return isUnDue;
	}

	public void setCurrencyNumber(String currencyNum) {
		this.currencyNumber = currencyNum;
	}

	public String getCurrencyNumber() {
		return this.currencyNumber;
	}

	public String getAcctAssistListStr() {
		return acctAssistListStr;
	}

	/**
	 * setAcctToAssistMap must be called first, because the field is null until then.
	 */
	public Map<String, Set<Object>> getAcctToAssistMap(Long accountId) {
		return acctToAssistMap.get(accountId);
	}

	public void setAcctToAssistMap(Map<Long, Map<String, Set<Object>>> acctToAssistMap) {
		this.acctToAssistMap = acctToAssistMap;
	}

	public boolean isLocalCurrency() {
		return isLocalCurrency;
	}
	
	public Map<String, Set<String>> getComAssistMap() {
		return comAssistMap;
	}

	public void setComAssistMap(Map<String, Set<String>> comAssistMap) {
		this.comAssistMap = comAssistMap;
	}

	/**
	 * Starts as an empty map, so buildComAssistGroup sees no ids until a setter supplies them.
	 */
	public Map<String, Set<Long>> getComAssistToValIdMap() {
		return comAssistToValIdMap;
	}

	public void setComAssistToValIdMap(Map<String, Set<Long>> comAssistToValIdMap) {
		this.comAssistToValIdMap = comAssistToValIdMap;
	}

}
