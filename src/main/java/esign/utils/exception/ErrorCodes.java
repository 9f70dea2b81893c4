/*
 * Names store failures and builds exceptions whose message starts with the name, such as
 * "UPLOAD_FAILED", or "FILE_NULL: a, b" from exceptionWith("a", "b").
 */
package esign.utils.exception;

import org.apache.commons.lang.StringUtils;

public enum ErrorCodes {
	FILE_NULL, FILE_TOO_LARGE, IO_ERROR, CLOSE_STREAM_FAILED, UNSUPPORTED_FILE_TYPE, INVALID_OSS_KEY, UPLOAD_FAILED;

	public BusinessException exception() {
		return new BusinessException(name());
	}

	public BusinessException exceptionWith(Object... args) {
		return new BusinessException(name() + ": " + StringUtils.join(args, ", "));
	}
}
