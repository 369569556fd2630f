/*
 * General-ledger business exception that carries an ErrorCode, such as a GLErrorCode constant, and
 * passes the arguments unchanged to KDBizException.
 */
package kd.fi.gl.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 总账异常类
 *
 */
public class GLException extends KDBizException {

	private static final long serialVersionUID = -269698203925917958L;

	@SdkDeprecated
	public GLException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}

}
