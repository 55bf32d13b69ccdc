package com.lanrarix.service.user.permission;

import com.lanrarix.service.user.User;

/**
 * The permission a request needs from the user making it.
 */
public class RequestPermissionsRequired {

	private final Permission permission;
	private final PermissionArea area;

	/**
	 * Private, so instances come only from set.
	 */
	private RequestPermissionsRequired(final Permission permission, final PermissionArea area) {
		this.permission = permission;
		this.area = area;
	}

	/** Requires the permission in the area. */
	public static RequestPermissionsRequired set(final Permission permission, final PermissionArea area) {
		return new RequestPermissionsRequired(permission, area);
	}

	/** Whether the user holds what is required. */
	public boolean isMetBy(final User user) {
		// A null user never meets the requirement. An administrator still needs the listed
		// permission, since isAdmin is not checked.
		return user != null && user.hasPermission(permission, area);
	}

	@Override
	public String toString() {
		// Enum constants print their names, e.g. "CREATE permission for RENDER".
		return permission + " permission for " + area;
	}
}
