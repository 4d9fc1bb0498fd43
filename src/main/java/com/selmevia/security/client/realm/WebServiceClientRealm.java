/*
 * Authenticates and authorizes through a Security service instead of a local store. A login passes
 * the token's IP address, username and password to webServiceLogin, and a success becomes a
 * CredentialsAuthenticationInfo whose principals carry the user's credentials id. Authorization
 * reads that id back from the principal collection and asks the service for the roles and
 * permissions held under it. setSecurity must be called before either lookup runs.
 */
package com.selmevia.security.client.realm;

import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.server.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * The client side of the Security service: authenticates and authorizes through the
 * Security it is handed.
 */
public class WebServiceClientRealm extends AuthorizingRealm {

	protected final Log logger = 
		LogFactory.getLog(getClass());

	protected Security security;

	public WebServiceClientRealm() {
		// Limits this realm to IpAddressUsernamePasswordToken, so the cast below holds and a plain
		// UsernamePasswordToken is not supported.
		setAuthenticationTokenClass(IpAddressUsernamePasswordToken.class);
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
		IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
		// The token holds the password as a char array, so it is turned into a String for the
		// service.
		LunaAuthenticationInfo lunaInfo = security.webServiceLogin(upToken.getIpAddress(), upToken.getUsername(), new String(upToken.getPassword()));

		// A failed login, or one without a user, means no matching account.
		if (!lunaInfo.isAuthenticated() || lunaInfo.getUser() == null) {
			logger.debug("web service login failed: username = " + upToken.getUsername() + ", message = " + lunaInfo.getMessage());
			// Returning null means no account matched, and Shiro checks no credentials.
			return null;
		}
		// The credentials are the token's own password, so the credentials match always succeeds
		// once the service has accepted the login.
		CredentialsAuthenticationInfo authenticationInfo = new CredentialsAuthenticationInfo(upToken.getUsername(), upToken.getPassword(), getName(), lunaInfo.getUser().getCredentialsId());
		authenticationInfo.setAuthenticable(lunaInfo.getUser());
		return authenticationInfo;
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(
			PrincipalCollection principals) {
		// Holds only for principals built by doGetAuthenticationInfo above, which are the ones
		// that carry the credentials id.
		CredentialsPrincipalCollection cPrincipals = (CredentialsPrincipalCollection)principals;
		String username = (String) getAvailablePrincipal(cPrincipals);
		LunaAuthorizationInfo lunaInfo = security.webServiceLunaAuthorizationInfo(username, cPrincipals.getCredentialsId());

		CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(lunaInfo.getRoles());
		info.setStringPermissions(lunaInfo.getPermissions());
		// As on the server, super admins are granted every permission.
		if (lunaInfo.isSuperAdmin()) {
			// AllPermission implies every permission string, so a super admin passes any check,
			// such as delete:anything.
			info.addObjectPermission(new AllPermission());
		}
		info.setCredentialsId(lunaInfo.getCredentialsId());
		return info;
	}

	/**
	 * @param security the service this realm authenticates and authorizes through
	 */
	public void setSecurity(Security security) {
		this.security = security;
	}
}
