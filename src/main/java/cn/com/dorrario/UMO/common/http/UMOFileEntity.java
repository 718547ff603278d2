package cn.com.dorrario.UMO.common.http;

import java.io.File;

/**
 * One file of a multipart upload: its part name, the file and its content type.
 */
public class UMOFileEntity {
	/**
	 * The name the file is sent under in the multipart body.
	 */
	private String name;
	private File file;
	private String contentType;

	public UMOFileEntity(String name, File file, String contentType) {
		this.name = name;
		this.file = file;
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}
}
