package com.selmevia.security;

import java.util.Set;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

/**
 * Authorization info that also holds the credentials id the roles were found for.
 */
public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero until setCredentialsId is called; the constructor takes only the roles.
	 */
	private int credentialsId;

	public CredentialsAuthorizationInfo(Set<String> roles) {
		super(roles);
	}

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
}
