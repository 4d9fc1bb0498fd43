package com.selmevia.security.server;

import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationException;

/**
 * The security service: logins, user lookups and authorization by credentials id.
 */
public interface Security {

	/**
	 * Logs the current subject in.
	 * @param ipAddress the address the login comes from
	 * @param username
	 * @param password
	 * @throws AuthenticationException if the login fails
	 */
	void login(String ipAddress, String username, String password) throws AuthenticationException;

	/**
	 * Logs in for a web service client, without throwing on failure.
	 * @param ipAddress the address the login comes from
	 * @param username
	 * @param password
	 * @return authenticated with the user, or not authenticated with a message
	 */
	LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password);

	/**
	 * Logs in for a web service client, without throwing on failure.
	 * @param ipAddress the address the login comes from
	 * @param username
	 * @param password
	 * @param isSuperUserLogin true to ask the WebServiceRealm before any other realm
	 * @return authenticated with the user, or not authenticated with a message
	 */
	LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password, boolean isSuperUserLogin);

	/**
	 * Looks a user up by name, without a password and without logging in.
	 * @param ipAddress the address the request comes from
	 * @param username
	 * @return the user found, or no user
	 */
	LunaAuthenticationInfo webServiceLunaAuthenticationInfo(String ipAddress, String username);

	/**
	 * Gives the roles and permissions held under a credentials id, then logs the current
	 * subject out.
	 * @param username
	 * @param credentialsId
	 * @return the roles, the permissions and whether the user is a super admin
	 */
	LunaAuthorizationInfo webServiceLunaAuthorizationInfo(String username, int credentialsId);

	/**
	 * Logs the current subject out and invalidates the request's session.
	 * @param request
	 */
	void logout(HttpServletRequest request);

	/**
	 * @return true when the services run on SSL
	 */
	boolean isSslEnabled();
}
