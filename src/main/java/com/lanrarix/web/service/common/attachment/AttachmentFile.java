package com.lanrarix.web.service.common.attachment;

import java.io.File;

/**
 * A file to attach to a mail, with the name the attachment carries.
 */
public class AttachmentFile {

	/**
	 * The file and name are stored exactly as given; neither is checked for null here.
	 */
	private final File file;
	private final String fileName;

	/**
	 * @param file      the file to attach
	 * @param fileName  the name for the mail attachment
	 */
	public AttachmentFile(final File file, final String fileName) {
		this.file = file;
		this.fileName = fileName;
	}

	public File getFile() {
		return file;
	}

	public String getFileName() {
		return fileName;
	}
}
