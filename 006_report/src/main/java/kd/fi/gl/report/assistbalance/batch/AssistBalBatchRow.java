/*
 * Serializable value object describing one batch of an assist-balance query. It holds flags for
 * the old unbatched path, the final batch and empty-assist batches, plus the assist values that
 * bound the batch. The strategies in AssistBalBatchStrategy build lists of these rows: each row's
 * assistValue holds the values for that batch, and the final row is flagged lastBatch. A row
 * flagged oldQuery carries no values.
 */
package kd.fi.gl.report.assistbalance.batch;

import java.io.Serializable;
import java.util.List;

public class AssistBalBatchRow implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 是否旧逻辑查询
	 */
	private boolean oldQuery = false;

	/**
	 * @See {@link kd.fi.gl.business.service.common.BillParamService#getAssistBalBatchLimit()}
	 */
	private boolean lastBatch = false;

	/**
	 * Set on the trailing batch whose only assist value is 0, the value that stands for an empty
	 * assist value.
	 */
	private boolean singleEmpty = false;

	private boolean multiEmpty = false;

	/**
	 * 根据非空辅助项组分批，适用于单辅助组策略，或单辅助项动态值策略
	 */
	private List<Long> assistValue;
	private String assistNumberKey;

	/**
	 * 根据空辅助值为0的辅助项组分批，适用于多辅助组策略
	 */
	List<List<Long>> assistValues;

	public boolean isOldQuery() {
		return oldQuery;
	}

	public void setOldQuery(boolean oldQuery) {
		this.oldQuery = oldQuery;
	}

	/**
	 * 是否最后一批辅助项组
	 * 
	 * @return
	 */
	public boolean isLastBatch() {
		return lastBatch;
	}

	public void setLastBatch(boolean lastBatch) {
		this.lastBatch = lastBatch;
	}

	public List<Long> getAssistValue() {
		return assistValue;
	}

	public void setAssistValue(List<Long> assistValue) {
		this.assistValue = assistValue;
	}

	public String getAssistNumberKey() {
		return assistNumberKey;
	}

	public void setAssistNumberKey(String assistNumberKey) {
		this.assistNumberKey = assistNumberKey;
	}

	public List<List<Long>> getAssistValues() {
		return assistValues;
	}

	public void setAssistValues(List<List<Long>> assistValues) {
		this.assistValues = assistValues;
	}

	public boolean isSingleEmpty() {
		return singleEmpty;
	}

	public void setSingleEmpty(boolean singleEmpty) {
		this.singleEmpty = singleEmpty;
	}

	public boolean isMultiEmpty() {
		return multiEmpty;
	}

	public void setMultiEmpty(boolean multiEmpty) {
		this.multiEmpty = multiEmpty;
	}

	@Override
	public String toString() {
		// assistValue and assistNumberKey are left out, so a log line for a single-value batch
		// shows only its flags and a null assistValues.
		return "AssistBalBatchRow{" +
				"oldQuery=" + oldQuery +
				", lastBatch=" + lastBatch +
				", singleEmpty=" + singleEmpty +
				", multiEmpty=" + multiEmpty +
				", assistValues=" + assistValues +
				'}';
	}
}
