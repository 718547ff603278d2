/*
 * Bundles an HTTP client, a prepared request and a method label, so UMOHttpService can hand all
 * three to an AsyncTask as a single parameter, and the task can run the request on that client in
 * the background.
 */
package cn.com.dorrario.UMO.common.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class TaskRequest {
	private HttpClient client;
	private HttpRequestBase request;
	private String type;
	
	
	public HttpClient getClient() {
		return client;
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public HttpRequestBase getRequest() {
		return request;
	}

	public void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public TaskRequest(HttpClient client,HttpRequestBase request,String type){
		this.client = client;
		this.request = request;
		this.type = type;
	}

}
