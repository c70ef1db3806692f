package com.lanrolor.utils;

import okhttp3.Response;

public class HttpUtils
{
	/**
	 * Use this method to create a new exception for an unsuccessful HTTP request.
	 * @param resp the HTTP response
	 * @return An exception containing the HTTP status code and message
	 */
	public static Exception generateException(Response resp) {
		// Only the status code and reason phrase are included; the body is not read.
		return new Exception("HTTP " + resp.code() + "\nMessage: " + resp.message());
	}

}
