/*
 * Keeps two length-capped message buffers for one voucher, one for voucher-level errors and one
 * for entry errors. Both share a cap read from a bill parameter, which defaults to 10000 when the
 * parameter is unset. mergeEntryToError copies the entry text into the error buffer.
 */
package kd.fi.gl.voucher.validate;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.MsgBuilder;

public class VoucherValidateMsgBuilder {
	private final MsgBuilder errorMsgBuilder;
	private final MsgBuilder entryMsgBuilder;
	private final int maxMsgLength;

	public VoucherValidateMsgBuilder() {
		maxMsgLength = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.validate.msglength", 10000);
		errorMsgBuilder = new MsgBuilder(maxMsgLength);
		entryMsgBuilder = new MsgBuilder(maxMsgLength);
	}

	public int getMaxMsgLength() {
		return maxMsgLength;
	}

	public void appendErrorMsg(String msg) {
		errorMsgBuilder.appendMsg(msg);
	}

	public void appendEntryMsg(String msg) {
		entryMsgBuilder.appendMsg(msg);
	}

	/**
	 * The entry buffer is not emptied by the merge. Call clear before the buffers are reused, or
	 * its text would be merged again.
	 */
	public void mergeEntryToError() {
		errorMsgBuilder.appendMsg(entryMsgBuilder.getBuilder().toString());
	}

	public void clear() {
		errorMsgBuilder.clear();
		entryMsgBuilder.clear();
	}

	/**
	 * Returns the live builder, not a copy, so changes made by the caller change the stored
	 * message.
	 */
	public StringBuilder getErrorMsg() {
		return errorMsgBuilder.getBuilder();
	}

	public StringBuilder getEntryMsg() {
		return entryMsgBuilder.getBuilder();
	}
}
