package cn.com.dorrario.UMO.common.http;

/**
 * What UMOHttpTask hands to a Handler: whether a reply arrived, its body, and the server's error
 * code and message when it sent one.
 */
public class UMOResponse {
	private boolean finished;
	private String content;
	private String errorCode;
	private String errorMsg;
	private boolean stateError;

	public UMOResponse(boolean finished, String content, String errorCode, String errorMsg, boolean stateError) {
		this.finished = finished;
		this.content = content;
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
		this.stateError = stateError;
	}

	public boolean isFinished() {
		return finished;
	}

	public String getContent() {
		return content;
	}

	public boolean isError() {
		// A finished reply with neither an error code nor a state error counts as success.
		return errorCode != null || stateError;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
