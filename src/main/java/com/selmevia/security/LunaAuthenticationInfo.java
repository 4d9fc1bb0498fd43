package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

/**
 * The outcome of a web service login or user lookup.
 */
public class LunaAuthenticationInfo {
	/**
	 * Fields start as null or false. WebServiceClientRealm counts a login as failed unless
	 * authenticated is true and a user is set, so a success must set both.
	 */
	private String username;
	private boolean authenticated;
	private User user;
	private String message;

	/**
	 * @return the username asked for
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @param username the username asked for
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return true when the login succeeded
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * @param authenticated true when the login succeeded
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	/**
	 * @return the user found, or null
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user the user found
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return why the login failed, or null
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message why the login failed
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
