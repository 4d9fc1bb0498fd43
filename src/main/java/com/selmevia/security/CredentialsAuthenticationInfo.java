package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import org.apache.shiro.authc.SimpleAuthenticationInfo;

/**
 * Authentication info whose principals are a CredentialsPrincipalCollection, so that the
 * credentials id reaches the authorization of the logged-in subject.
 */
public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setAuthenticable is called; the constructor does not set it.
	 */
	private Authenticable authenticable;

	public CredentialsAuthenticationInfo(Object principal, Object credentials, String realmName, int credentialsId) {
		// The credentials id rides in the principals so that a realm can cast them back and read
		// the id when authorizing.
		setPrincipals(new CredentialsPrincipalCollection(principal, realmName, credentialsId));
		setCredentials(credentials);
	}

	/**
	 * @return the authenticated user or other authenticable, or null
	 */
	public Authenticable getAuthenticable() {
		return authenticable;
	}

	/**
	 * @param authenticable the authenticated user or other authenticable
	 */
	public void setAuthenticable(Authenticable authenticable) {
		this.authenticable = authenticable;
	}
}
