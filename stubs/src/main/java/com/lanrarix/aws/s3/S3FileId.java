// Stand-in for the S3 store (outside code): an object's address.
package com.lanrarix.aws.s3;

/**
 * An object in the S3 store: its bucket and its key.
 */
public class S3FileId {

	private final String bucket;
	private final String key;

	public S3FileId(final String bucket, final String key) {
		this.bucket = bucket;
		this.key = key;
	}

	public String getBucket() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return "s3://" + bucket + "/" + key;
	}
}
