// Plain stand-in for the Tencent Open SDK (not rebuilt): an error from a login.
package com.tencent.tauth;

public class UiError {

	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
