package com.selmevia.security;

import java.util.Set;

/**
 * The roles and permissions held under a credentials id.
 */
public class LunaAuthorizationInfo {
	private int credentialsId;
	private boolean superAdmin;
	/**
	 * In the tests, the SuperAdmin role shows up here beside the stored roles of a super admin.
	 */
	private Set<String> roles;
	/**
	 * In the tests, this holds the derived luna: permissions as well as the stored ones.
	 */
	private Set<String> permissions;

	/**
	 * @return the credentials id the roles were found for
	 */
	public int getCredentialsId() {
		return credentialsId;
	}

	/**
	 * @param credentialsId the credentials id the roles were found for
	 */
	public void setCredentialsId(int credentialsId) {
		this.credentialsId = credentialsId;
	}

	/**
	 * @return true when the roles hold the super admin role
	 */
	public boolean isSuperAdmin() {
		return superAdmin;
	}

	/**
	 * @param superAdmin true when the roles hold the super admin role
	 */
	public void setSuperAdmin(boolean superAdmin) {
		this.superAdmin = superAdmin;
	}

	/**
	 * @return the role names
	 */
	public Set<String> getRoles() {
		return roles;
	}

	/**
	 * @param roles the role names
	 */
	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	/**
	 * @return the permissions
	 */
	public Set<String> getPermissions() {
		return permissions;
	}

	/**
	 * @param permissions the permissions
	 */
	public void setPermissions(Set<String> permissions) {
		this.permissions = permissions;
	}
}
