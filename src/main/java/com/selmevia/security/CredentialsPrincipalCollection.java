package com.selmevia.security;

import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * A principal collection that also holds the credentials id of the logged-in user.
 */
public class CredentialsPrincipalCollection extends SimplePrincipalCollection {
	private static final long serialVersionUID = 1L;

	private int credentialsId;

	public CredentialsPrincipalCollection(Object principal, String realmName, int credentialsId) {
		super(principal, realmName);
		this.credentialsId = credentialsId;
	}

	/**
	 * @return the credentials id whose roles the user holds
	 */
	public int getCredentialsId() {
		// WebServiceClientRealm casts a subject's principals to this class to read this id, so
		// principals held in any other collection type fail there.
		return credentialsId;
	}
}
