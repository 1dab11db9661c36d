// Stand-in for the store's in-app billing helper (the billing service is not served and not
// rebuilt): the outcome of a billing call, a response code (0 is success) and a message.
package com.velmevel.waves.billing;

public class IabResult {
	public static final int OK = 0;
	public static final int ERROR = 6;

	private final int _response;
	private final String _message;

	public IabResult(int response, String message) {
		_response = response;
		_message = message;
	}

	public boolean isSuccess() {
		return _response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + _message + " (response " + _response + ")";
	}
}
