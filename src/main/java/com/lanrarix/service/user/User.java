package com.lanrarix.service.user;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.lanrarix.service.user.permission.Permission;
import com.lanrarix.service.user.permission.PermissionArea;

/**
 * A console user, read from the "user" entry of an access key in the accounts data file: a name,
 * whether the user is a service administrator, and the user's permissions by area, e.g.
 * {"RENDER": ["CREATE"]}.
 */
public class User {

	private final String name;
	private final boolean admin;
	/**
	 * Holds only the areas listed in the JSON. An area with an empty list is present but grants
	 * nothing.
	 */
	private final Map<PermissionArea, Set<Permission>> permissions = new EnumMap<>(PermissionArea.class);

	public User(final JSONObject json) {
		// Null when "name" is missing or JSON null, because the default passed to optString is
		// null.
		this.name = json.optString("name", null);
		// False when "admin" is missing.
		this.admin = json.optBoolean("admin");
		// A missing or non-object "permissions" leaves the user with no permissions, so every
		// hasPermission check fails.
		final JSONObject perms = json.optJSONObject("permissions");
		if (perms != null) {
			for (final String area : perms.keySet()) {
				final Set<Permission> set = EnumSet.noneOf(Permission.class);
				// getJSONArray throws JSONException when an area's value is not an array. valueOf
				// throws IllegalArgumentException for an unknown or wrongly cased area or
				// permission name. One bad name therefore fails the whole constructor.
				final JSONArray list = perms.getJSONArray(area);
				for (int i = 0; i < list.length(); i++) {
					set.add(Permission.valueOf(list.getString(i)));
				}
				permissions.put(PermissionArea.valueOf(area), set);
			}
		}
	}

	public String getName() {
		return name;
	}

	public boolean isAdmin() {
		return admin;
	}

	/**
	 * Both the area and the permission must match. Admin status is not consulted here.
	 */
	public boolean hasPermission(final Permission permission, final PermissionArea area) {
		final Set<Permission> set = permissions.get(area);
		return set != null && set.contains(permission);
	}
}
