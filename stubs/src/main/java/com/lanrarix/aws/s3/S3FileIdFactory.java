// Stand-in for the S3 store (outside code): where templates are kept in it.
package com.lanrarix.aws.s3;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Works out the S3 object of a template. Templates live in the bucket of the setting
 * "s3.bucket.templates", an account environment's under "&lt;environment id&gt;/", the system
 * templates under "system/".
 */
public class S3FileIdFactory {

	/**
	 * @param templateName
	 *            the template path, such as "/samples/WelcomeTemplate.docx"
	 * @throws InvalidParamException
	 *             for an empty name, a name with an empty, "." or ".." part or a '\', or no
	 *             environment for an account template
	 */
	public static S3FileId getS3TemplateFileId(final AccountEnvironment environment, final String templateName,
			final boolean isSystemTemplate) throws InvalidParamException {
		final String name = templateName == null ? "" : templateName.replaceFirst("^/+", "");
		if (name.isEmpty() || name.indexOf('\\') >= 0) {
			throw new InvalidParamException("Invalid template name [" + templateName + "]");
		}
		for (final String part : name.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) {
				throw new InvalidParamException("Invalid template name [" + templateName + "]");
			}
		}
		final String bucket = ServiceProperties.get("s3.bucket.templates", "templates");
		if (isSystemTemplate) {
			return new S3FileId(bucket, "system/" + name);
		}
		if (environment == null || environment.getId() == null) {
			throw new InvalidParamException("No account environment for template [" + templateName + "]");
		}
		return new S3FileId(bucket, environment.getId() + "/" + name);
	}
}
