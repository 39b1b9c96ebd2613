/*
 * Stand-in for the vendor's client utility library (com.gemalto.cnslibrary), which no registry serves.
 */
package com.gemalto.cnslibrary.request;

/**
 * Result of an HTTP request: the status code and the body text.
 */
public class Response {

	private final int statusCode;
	private final String body;

	public Response(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public String getResponseBody() {
		return body;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
