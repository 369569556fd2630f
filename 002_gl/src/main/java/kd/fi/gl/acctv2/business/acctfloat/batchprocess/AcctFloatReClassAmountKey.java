/*
 * Map key that groups reclassification totals by account id, an assist wrapper and a joined
 * common-assist string. Two keys are equal only when all three parts are equal, and the hash is
 * built from the same three parts, so the key works in hash maps.
 */
package kd.fi.gl.acctv2.business.acctfloat.batchprocess;

import java.util.Objects;

import kd.fi.gl.acctv2.dto.AssistWrap;

public class AcctFloatReClassAmountKey {

	private long accountId;

	private AssistWrap assistWrap;
	
	private String comAssistKey;

	public AcctFloatReClassAmountKey(long accountId, AssistWrap assistWrap, String comAssistKey) {
		this.accountId = accountId;
		this.assistWrap = assistWrap;
		this.comAssistKey = comAssistKey;
	}


	@Override
	public String toString() {
		// toString calls assistWrap.toString() directly, so it needs a non-null wrapper, while
		// equals and hashCode tolerate null there.
		return "AcctReClassAmountKey{" +
				"accountId='" + accountId + '\'' +
				", assistWrap=" + assistWrap.toString() +
				", comAssistKey=" + comAssistKey +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		AcctFloatReClassAmountKey that = (AcctFloatReClassAmountKey) o;
		return Objects.equals(this.accountId, that.accountId) && Objects.equals(assistWrap, that.assistWrap) && Objects.equals(comAssistKey, that.comAssistKey);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.accountId, this.assistWrap, this.comAssistKey);
	}
}
