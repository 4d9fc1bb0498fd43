package com.selmevia.security.permission;

/**
 * The names of the roles and permissions that the realms grant.
 */
public class PermissionManager {

	/**
	 * @return the role that is granted every permission
	 */
	public static String getRoleSuperAdmin() {
		// In the tests, a holder of this role is flagged super admin and is permitted every
		// permission.
		return "SuperAdmin";
	}

	/**
	 * @return the permission derived from any read or view permission
	 */
	public static String getLunaLibrary() {
		// The tests compare against these literal strings, so renaming one means changing those
		// expectations too.
		return "luna:library";
	}

	/**
	 * @return the permission derived from any create permission on media or entities
	 */
	public static String getLunaUploader() {
		return "luna:uploader";
	}

	/**
	 * @return the permission derived from the collection permissions
	 */
	public static String getLunaCollectionManager() {
		return "luna:collectionManager";
	}

	/**
	 * @return the permission derived from the template permissions
	 */
	public static String getLunaTemplateManager() {
		return "luna:templateManager";
	}
}
