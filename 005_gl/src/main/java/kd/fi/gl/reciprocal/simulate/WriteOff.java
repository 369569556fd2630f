package kd.fi.gl.reciprocal.simulate;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Entry point for simulating reciprocal write-off results per scheme; obtain an instance through
 * getWriteOffInstance rather than binding to the implementation.
 */
public interface WriteOff {

	/**
	 * Returns a new instance on every call; no state is shared between callers.
	 */
	static WriteOff getWriteOffInstance() {
		return new WriteOffImpl();
	}

	/**
	 * 根据新核销方案，模拟核销结果数据 （合并借贷方）
	 *
	 * @param schemes
	 * @param groupFields
	 * @param sumFields
	 * @return
	 */
	DataSet schemeSimulateWriteOff(List<ReciprocalScheme> schemes, List<WriteOffField> groupFields, List<WriteOffField> sumFields,
								   List<String> flexFiels);

	/**
	 * 根据新核销方案，模拟核销结果数据
	 *
	 * @param schemes
	 * @return
	 */
	DataSet schemeSimulateWriteOffDetail(List<ReciprocalScheme> schemes);

	/**
	 * 根据新核销方案，模拟核销结果汇总数据
	 *
	 * @param schemes
	 * @return
	 */
	@SdkDeprecated
	DataSet schemeSimulateWriteOffSummary(List<ReciprocalScheme> schemes);

	/**
	 * 手工进行核销 包含模拟核销数据，入库
	 *
	 * @param scheme
	 */
	@SdkDeprecated
	void schemeAutoWriteOff(ReciprocalScheme scheme);

}
