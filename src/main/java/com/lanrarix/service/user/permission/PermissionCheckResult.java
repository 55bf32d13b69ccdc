package com.lanrarix.service.user.permission;

/**
 * The outcome of a permission check: permitted, or denied with a message for the caller.
 */
public class PermissionCheckResult {

	private final boolean permitted;
	private final String denyMsgPublic;

	/**
	 * The flag and the message are taken independently; nothing here ties a null message to a
	 * permitted result.
	 */
	public PermissionCheckResult(final boolean permitted, final String denyMsgPublic) {
		this.permitted = permitted;
		this.denyMsgPublic = denyMsgPublic;
	}

	public boolean accessPermitted() {
		return permitted;
	}

	/** The reason for a denial, fit to show the caller; null when permitted. */
	public String getDenyMsgPublic() {
		return denyMsgPublic;
	}
}
