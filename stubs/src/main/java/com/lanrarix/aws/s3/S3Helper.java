// Stand-in for the S3 store (outside code): uploads and downloads, kept in a local folder.
package com.lanrarix.aws.s3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

/**
 * Puts files into and gets them out of the S3 store. Each bucket is a folder under the folder of
 * the setting "s3.root" (by default "lanrarix-s3" under java.io.tmpdir), and a key is a path in
 * it, '/' separating folders.
 */
public class S3Helper {

	private static final Logger LOGGER = LogManager.getLogger(S3Helper.class);

	/**
	 * Stores the file as the object of the key in the bucket.
	 *
	 * @param deleteAfterUpload
	 *            true to delete the local file once it is stored
	 * @param overwrite
	 *            true to replace an object of the same key; false fails then
	 * @param contentType
	 *            the content type of the object, or null; a folder keeps no object metadata, so it
	 *            is only logged
	 * @return the stored object
	 * @throws IllegalArgumentException
	 *             for a bucket name or key that cannot name a folder or file in the store
	 * @throws java.nio.file.FileAlreadyExistsException
	 *             when the object exists and overwrite is false
	 */
	public static S3FileId uploadFile(final String bucket, final String key, final File file, final boolean deleteAfterUpload,
			final boolean overwrite, final String contentType) throws IOException {
		final Path target = resolve(bucket, key);
		Files.createDirectories(target.getParent());
		final Path part = Files.createTempFile(target.getParent(), ".upload", ".part");
		try {
			Files.copy(file.toPath(), part, StandardCopyOption.REPLACE_EXISTING);
			if (overwrite) {
				Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.move(part, target);
			}
		} finally {
			Files.deleteIfExists(part);
		}
		if (deleteAfterUpload) {
			Files.delete(file.toPath());
		}
		LOGGER.info("Stored s3://" + bucket + "/" + key + " (" + Files.size(target) + " bytes"
				+ (contentType == null ? "" : ", " + contentType) + ")");
		return new S3FileId(bucket, key);
	}

	/**
	 * Copies the object into the local file, replacing it.
	 *
	 * @throws FileNotFoundException
	 *             when there is no such object
	 * @throws IllegalArgumentException
	 *             for a bucket name or key that cannot name a folder or file in the store
	 */
	public static void downloadFile(final S3FileId fileId, final File target) throws IOException {
		final Path source = resolve(fileId.getBucket(), fileId.getKey());
		if (!Files.isRegularFile(source)) {
			throw new FileNotFoundException("No object " + fileId);
		}
		Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static Path resolve(final String bucket, final String key) {
		if (bucket == null || bucket.isEmpty() || bucket.startsWith(".") || bucket.indexOf('/') >= 0 || bucket.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("Invalid bucket name [" + bucket + "]");
		}
		if (key == null || key.isEmpty() || key.indexOf('\\') >= 0) {
			throw new IllegalArgumentException("Invalid key [" + key + "]");
		}
		for (final String part : key.split("/", -1)) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) {
				throw new IllegalArgumentException("Invalid key [" + key + "]");
			}
		}
		final String root = ServiceProperties.get("s3.root", new File(System.getProperty("java.io.tmpdir"), "lanrarix-s3").getPath());
		return Path.of(root, bucket).resolve(key);
	}
}
