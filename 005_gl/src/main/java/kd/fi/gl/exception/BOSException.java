/*
 * Wraps an arbitrary cause as a platform KDException, always tagged with the BOS systemError code.
 */
package kd.fi.gl.exception;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkDeprecated;

public class BOSException extends KDException {

	private static final long serialVersionUID = -1826232872285719894L;

	@SdkDeprecated
	public BOSException(Throwable cause) {
		super(cause, BosErrorCode.systemError);
	}

	
}
