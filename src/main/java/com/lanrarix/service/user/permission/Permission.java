package com.lanrarix.service.user.permission;

/**
 * What a user may do in a {@link PermissionArea}.
 */
public enum Permission {
	/**
	 * Permission names in the user JSON must match this constant exactly, because User reads them
	 * with valueOf.
	 */
	CREATE
}
