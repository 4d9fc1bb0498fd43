package com.selmevia.insight.core.domain;

/**
 * Stand-in for the application core's user, which this library does not hold: only the
 * credentials id that the realms read.
 */
public class User implements Authenticable {
	private final int credentialsId;

	public User(int credentialsId) {
		this.credentialsId = credentialsId;
	}

	/**
	 * @return the credentials id whose roles the user holds
	 */
	public int getCredentialsId() {
		return credentialsId;
	}
}
