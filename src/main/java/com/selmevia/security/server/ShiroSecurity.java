/*
 * Implements Security on Apache Shiro: logs users in through the current Shiro subject with a
 * username and password token that also carries the caller's IP address, and answers web-service
 * queries by asking the security manager's realms directly. webServiceLogin turns login failures
 * into a message on a LunaAuthenticationInfo instead of throwing, then fetches the user from the
 * first WebServiceRealm or WebServiceClientRealm that returns authentication info. Lookups by
 * username, authorization data and the SSL flag come from WebServiceRealm instances only. The
 * security manager is always cast to DefaultWebSecurityManager.
 */
package com.selmevia.security.server;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class ShiroSecurity implements Security {
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * @inheritdoc
	 */
	@Override
	public void login(String ipAddress, String username, String password) throws AuthenticationException {
		// Nothing is caught here, so Shiro's AuthenticationException subtypes reach the caller.
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(ipAddress);
		login(token);
	}
	
	/**
	 * @inheritdoc
	 */
	@Override
	public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password) 
	{
		return webServiceLogin(ipAddress, username, password, false);
	}
	
	/**
	 * @inheritdoc
	 */
	@Override
	public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password, boolean isSuperUserLogin) 
	{
		// The username is set before login so failed results still report it; the authenticated
		// flag stays false on every failure path.
		LunaAuthenticationInfo authenticationInfo = new LunaAuthenticationInfo();
		authenticationInfo.setUsername(username);
		
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(ipAddress);
		
		try {
			login(token);
			
			authenticationInfo.setAuthenticated(true);
			DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
			// After a successful login the realms are queried again directly, since Shiro's login
			// does not hand back the user object.
			CredentialsAuthenticationInfo caInfo = getCredentialsAuthenticationInfo(token, manager, isSuperUserLogin);
			Authenticable authenticable  = caInfo.getAuthenticable();
			if (authenticable != null) {
				authenticationInfo.setUser((User)authenticable);
			}
		}
		catch (UnknownAccountException ex) {
			logger.debug("username provided was not found. username = " + username);
			authenticationInfo.setMessage("username provided was not found.");
			return authenticationInfo;
		}
		catch (IncorrectCredentialsException ex) {
			logger.debug("password provided did not match password found in database" +
					"for the username provided");
			authenticationInfo.setMessage("password provided did not match password found in the data source.");
			return authenticationInfo;
		}
		catch (Exception ex) {
			// Any other failure, including a failed cast or lookup after login, is reported only
			// through its message.
			ex.printStackTrace();
			authenticationInfo.setMessage(ex.getMessage());
			return authenticationInfo;
		}
		finally {
			// Runs on every path, including the early returns, wiping the credentials held by the
			// token.
			token.clear();
		}
		return authenticationInfo;
	}
	
	/**
	 * @inheritdoc
	 */
	@Override
	public LunaAuthenticationInfo webServiceLunaAuthenticationInfo(String ipAddress, String username) 
	{
		LunaAuthenticationInfo authenticationInfo = new LunaAuthenticationInfo();
		authenticationInfo.setUsername(username);
		
		String password = null;
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(ipAddress);
		
		try {
			// No login happens on this path; the user comes straight from getUser and may be null
			// when no WebServiceRealm is configured.
			DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
			User user = getUser(username, manager);
			authenticationInfo.setUser(user);
		}
		catch (UnknownAccountException ex) {
			logger.debug("username provided was not found. username = " + username);
			authenticationInfo.setMessage("username provided was not found.");
			return authenticationInfo;
		}
		catch (IncorrectCredentialsException ex) {
			logger.debug("password provided did not match password found in database" +
					"for the username provided");
			authenticationInfo.setMessage("password provided did not match password found in the data source.");
			return authenticationInfo;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			authenticationInfo.setMessage(ex.getMessage());
			return authenticationInfo;
		}
		finally {
			token.clear();
		}
		return authenticationInfo;
	}
	
	/**
	 * @inheritdoc
	 */
	@Override
	public LunaAuthorizationInfo webServiceLunaAuthorizationInfo(String username, int credentialsId) 
	{	
		// The username fills both of the first two constructor arguments.
		CredentialsPrincipalCollection credentialsPrincipalCollection = new CredentialsPrincipalCollection(username, username, credentialsId);
		LunaAuthorizationInfo lunaAuthorizationInfo = new LunaAuthorizationInfo();
		logger.debug("authz(..): checking authz for: " + credentialsId);
		try {
			DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
			HashSet<String> allRoles = new HashSet<String>();
			HashSet<String> allPermissions = new HashSet<String>();
			Collection<Realm> realms = manager.getRealms();
			// Roles and permissions from every WebServiceRealm are merged; credentialsId is
			// overwritten by each realm so the last one wins, and SuperAdmin is set if any realm's
			// roles contain it.
			for (Realm r: realms) {
				if (r instanceof WebServiceRealm) {
					CredentialsAuthorizationInfo authzInfo = (CredentialsAuthorizationInfo)((WebServiceRealm)r).getAuthorizationInfo(credentialsPrincipalCollection);
					Collection<String> roles = authzInfo.getRoles();
					allRoles.addAll(roles);
					Collection<String> permissions = authzInfo.getStringPermissions();
					if (permissions != null) {
						allPermissions.addAll(permissions);
					}
					lunaAuthorizationInfo.setCredentialsId(authzInfo.getCredentialsId());
					if (roles.contains("SuperAdmin")) {
						lunaAuthorizationInfo.setSuperAdmin(true);
					}
				}
			}
			lunaAuthorizationInfo.setPermissions(allPermissions);
			lunaAuthorizationInfo.setRoles(allRoles);
		}
		finally {
			// Runs even when the lookup throws, so a subject authenticated on this thread does not
			// stay logged in after this call.
			Subject subject = SecurityUtils.getSubject();
			if (subject.isAuthenticated()) {
				subject.logout();
			}
		}
		return lunaAuthorizationInfo;
	}
	
	/**
	 * This will login with Shiro.
	 * An unsuccessful login will throw an AuthenticationException.
	 * @param token
	 * @throws UnknownAccountException if authentication fails because of a username
	 * @throws IncorrectCredentialsException if authentication fails because of password
	 * @throws AuthenticationException for any other error that occurs. 
	 */
	protected void login(IpAddressUsernamePasswordToken token) throws AuthenticationException
	{
		// Shiro's login throws on failure; with a null subject the call does nothing and no
		// exception is raised.
		Subject subject  = SecurityUtils.getSubject();
		if (subject != null) {
			subject.login(token);
			logger.debug("logged in: username = " + subject.getPrincipal());
		}
	}

	/**
	 * @inheritdoc
	 */
	@Override
	public void logout(HttpServletRequest request) {
		Subject subject = SecurityUtils.getSubject();
		if (subject != null) {
			subject.logout();
		}
		// getSession(false) avoids creating a session only to invalidate it.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();	
		}
	}
	
	/**
	 * Method returns CredentialsAuthenticationInfo from the first realm that
	 * can authenticate the given token.
	 * 
	 * @param token
	 * @param securityManager
	 * @param isSuperUserLogin
	 * @return null if no realm can authenticate
	 */
	public CredentialsAuthenticationInfo getCredentialsAuthenticationInfo(UsernamePasswordToken token, DefaultWebSecurityManager securityManager, boolean isSuperUserLogin)
	{
		CredentialsAuthenticationInfo authcInfo = null;
		Collection<Realm> realms = securityManager.getRealms();
		
		// Works on a copy so reordering never changes the manager's own realm collection.
		Collection<Realm> rs = new ArrayList<Realm>();
		rs.addAll(realms);
		
		if (isSuperUserLogin) {
			reprioritizeRealms(rs);
		}

		// Realms of neither type are skipped and the first non-null result wins; if none answers,
		// null is returned.
		for (Realm r: rs) {
			if (r instanceof WebServiceRealm) {
				authcInfo = (CredentialsAuthenticationInfo)r.getAuthenticationInfo(token);
				if (authcInfo == null) {
					continue;
				}
				else {
					break;
				}
			}
			else if (r instanceof WebServiceClientRealm) {
				authcInfo = (CredentialsAuthenticationInfo)r.getAuthenticationInfo(token);
				if (authcInfo == null) {
					continue;
				}
				else {
					break;
				}			
			}
		}
		return authcInfo;
	}
	
	/**
	 * Reorders the realms so that WebServiceRealm instances come first,
	 * used for super user logins.
	 * @param realms
	 */
	private void reprioritizeRealms(Collection<Realm> realms) 
	{
		// Uses exact class equality, so subclasses of WebServiceRealm stay in the second group
		// even though the caller's loop tests with instanceof. Example: [client realm,
		// WebServiceRealm] becomes [WebServiceRealm, client realm], with relative order kept
		// inside each group.
		List<Realm> tempRealms = new ArrayList<Realm>();
		tempRealms.addAll(realms);
		realms.clear();
		//place web service realm first
		for (Realm r: tempRealms) {
			if (r.getClass() == WebServiceRealm.class) {
				realms.add(r);
			}
		}
		//then put rest
		for (Realm r: tempRealms) {
			if (r.getClass() != WebServiceRealm.class) {
				realms.add(r);
			}
		}
	}

	/**
	 * This will get user information base on the given username
	 * by looking up in defined realm
	 * @param username
	 * @param securityManager
	 * @return User information or null if username is not found.
	 */
	User getUser(String username, DefaultWebSecurityManager securityManager)
	{
		// Only the first WebServiceRealm is asked; the loop stops even if it returns null.
		User user = null;
		Collection<Realm> realms = securityManager.getRealms();

		for (Realm r: realms) {
			if (r instanceof WebServiceRealm) {
				user = ((WebServiceRealm)r).getUser(username);
				break;
			}
		}
		return user;
	}
	
	/**
	 * Handle to check webservice Services Layer is running on SSL
	 */
	@Override
	public boolean isSslEnabled() 
	{
		// The first WebServiceRealm decides; with none configured the answer is false.
		DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
		Collection<Realm> realms = securityManager.getRealms();

		for (Realm r: realms) {
			if (r instanceof WebServiceRealm) {
				return ((WebServiceRealm)r).isSslEnabled();
			}
		}
		return false;
	}

}
