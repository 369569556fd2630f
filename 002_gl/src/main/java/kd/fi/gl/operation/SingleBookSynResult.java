/*
 * Collects per-voucher error messages for one target book. A later error for the same voucher id
 * replaces the earlier one, and getErrorInfo returns null for a voucher without an error.
 */
package kd.fi.gl.operation;

import java.util.HashMap;
import java.util.Map;

public class SingleBookSynResult {
	private final Long targetBookId;
	private final Map<Long, String> errorResult = new HashMap<>(8);

	protected SingleBookSynResult(Long targetBookId) {
		this.targetBookId = targetBookId;
	}

	protected void addErrorInfo(Long voucherId, String errorInfo) {
		errorResult.put(voucherId, errorInfo);
	}

	protected String getErrorInfo(Long voucherId) {
		return errorResult.get(voucherId);
	}

	protected Map<Long, String> getErrorResult() {
		return errorResult;
	}
}
