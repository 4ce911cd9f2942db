package com.calrinex;

/**
 * Transport failure of a call that throws instead of answering an error response.
 */
class ServerErrorException extends Exception {

	/**
	 * The status code goes into the message only. Callers cannot read it back as a number.
	 */
	ServerErrorException(int statusCode) {
		super("server error " + statusCode);
	}
}
