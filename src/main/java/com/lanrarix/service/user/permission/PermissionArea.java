package com.lanrarix.service.user.permission;

/**
 * The parts of the service a user's permissions apply to.
 */
public enum PermissionArea {
	/**
	 * Area names in the user JSON must match this constant exactly; an unknown one makes the User
	 * constructor throw.
	 */
	RENDER
}
