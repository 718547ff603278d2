/*
 * Wraps the raw Apache HttpResponse of one request and hands it back unchanged.
 */
package cn.com.dorrario.UMO.common.http;

import org.apache.http.HttpResponse;

/**
 * The reply of one TaskRequest.
 */
public class TaskResponse {
	private HttpResponse response;

	public TaskResponse(HttpResponse response) {
		this.response = response;
	}

	public HttpResponse getResponse() {
		return response;
	}
}
