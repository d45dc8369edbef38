package com.minebex.utils;

/**
 * Outcome of a task or request: the error kind, the message to show and the raw response text.
 */
public class DDResult {
	private RetError _error;
	private String _errorMessage;
	private String _responseString = null;

	private DDResult(RetError error, String errorMessage) {
		this._error = error;
		this._errorMessage = errorMessage;
	}

	public static DDResult makeResult(RetError error) {
		return new DDResult(error, null);
	}

	public static DDResult makeResult(RetError error, String errorMessage) {
		return new DDResult(error, errorMessage);
	}

	public RetError getError() {
		return _error;
	}

	/**
	 * The message given with the result, else the default message of its error kind.
	 */
	public String getErrorMessage() {
		if (_errorMessage == null || _errorMessage.length() == 0) {
			return _error.message;
		}
		return _errorMessage;
	}

	public String getResponseString() {
		return _responseString;
	}

	public void setResponseString(String responseString) {
		this._responseString = responseString;
	}
}
