// Stand-in for the xUtils HTTP error: a failed connection or a non-2xx answer.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
