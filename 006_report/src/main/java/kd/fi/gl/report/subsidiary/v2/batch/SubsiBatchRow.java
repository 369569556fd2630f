/*
 * Holds one batch of a subsidiary ledger query: the assist filters that select its data, an
 * account mid, a row count and a private kind. Static factories build single, common or total
 * rows. Single and total rows set account mid and count to -1, so only common rows carry real
 * values. Callers tell the kinds apart through isSingleBatchRow and isTotalBatch.
 */
package kd.fi.gl.report.subsidiary.v2.batch;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.Transient;
import java.util.List;

import kd.fi.gl.report.batchquery.IBatchRow;
import kd.fi.gl.util.FlexUtils.AssistFilterEntry;
import kd.fi.gl.util.GLUtil;

/**
 * 按账户分批时所使用的数据对象。<br>
 * <b>属性设置</b>：
 * <ul>
 *     <li>assistEntryValues：用于过滤出某些数据的参数；</li>
 *     <li>acctMid：本分批的账户mid,比如科目20010301中,本分批数据为账户A10001;</li>
 *     <li>count：本分批数据条数；</li>
 *     <li>rowType：分批行类型</li>
 * </ul>
 */
public class SubsiBatchRow implements IBatchRow{
    private static final long serialVersionUID = -5808019280201974575L;
    private List<AssistFilterEntry> assistEntryValues;
    private long acctMid;
    private int count;

    @JsonProperty
    private RowType rowType;

    private SubsiBatchRow(List<AssistFilterEntry> assistEntryValues, long acctMid, int count, RowType rowType) {

        this.assistEntryValues = assistEntryValues;
        this.acctMid = acctMid;
        this.count = count;
        this.rowType = rowType;
    }

    /**
     * Leaves every field at its default, so rowType is null and both kind checks return false
     * until the fields are filled.
     */
    public SubsiBatchRow() {
    }

	public static SubsiBatchRow createSingleBatchRow(List<AssistFilterEntry> assistEntryValues){
        return new SubsiBatchRow(assistEntryValues,-1,-1, RowType.SINGLE_BATCH_ROW);
    }

    public static SubsiBatchRow createCommonBatchRow(List<AssistFilterEntry> assistEntryValues,
													 long acctMid, int count){
        return new SubsiBatchRow(assistEntryValues,acctMid,count, RowType.COMMON_BATCH_ROW);
    }

    public static SubsiBatchRow createTotalBatchRow(List<AssistFilterEntry> assistEntryValues) {
		return new SubsiBatchRow(assistEntryValues, -1, -1, RowType.TOTAL_BATCH_ROW);
    }

    public List<AssistFilterEntry> getAssistEntryValues() {
        return assistEntryValues;
    }

    /**
     * Returns the primitive field boxed as a Long, which gives -1 for single and total rows.
     */
    public Long getAcctMid() {
        return acctMid;
    }

    public int getCount() {
        return count;
    }

    @Override
    @Transient
    public boolean isSingleBatchRow(){
        return rowType == RowType.SINGLE_BATCH_ROW;
    }

	@Transient
	public boolean isTotalBatch(){
		return rowType == RowType.TOTAL_BATCH_ROW;
	}

    @Override
    public String toString() {
        return GLUtil.toJsonStr(this);
    }

    private enum RowType{
		SINGLE_BATCH_ROW,
		COMMON_BATCH_ROW,
		TOTAL_BATCH_ROW
    }
}
