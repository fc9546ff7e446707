// Stand-in for the QQ share error: only the members this app reads.
package com.tencent.tauth;

public class UiError {

	public String errorMessage;
}
