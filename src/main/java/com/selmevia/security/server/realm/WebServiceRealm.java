/*
 * Authenticates IP-address, username and password tokens through the InsightFacade and builds
 * Shiro authorization data from inherited JDBC lookups. Authentication hands the credentials to
 * insight and returns info only for a User result, carrying that user's credentials id.
 * Authorization reads that id back from the principals, loads roles and, when enabled, permissions
 * over one pooled connection, then derives extra feature permissions from permission prefixes. The
 * cache methods clear Shiro's caches and reset insight's caches. setInsight must be called before
 * any other call, since most methods dereference insight.
 */
package com.selmevia.security.server.realm;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;
import com.selmevia.security.realm.LunaRealm;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.permission.AllPermission;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.JdbcUtils;

public class WebServiceRealm extends LunaJdbcRealm implements LunaRealm{

	protected final Log logger = 
		LogFactory.getLog(getClass());
	
	protected InsightFacade insight;
	
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(
			AuthenticationToken token) throws AuthenticationException {
		IpAddressUsernamePasswordToken upToken = (IpAddressUsernamePasswordToken) token;
		logger.debug("User IP Address = " + upToken.getIpAddress() + ", Username = " + upToken.getUsername());
		// The password arrives as a char array and is turned into a String because
		// insight.authenticate takes one.
		Authenticable au = insight.authenticate(upToken.getIpAddress(),upToken.getUsername(), new String(upToken.getPassword()));
		
		int lunaCredentialsId = 0;
		CredentialsAuthenticationInfo authenticationInfo = null;
		// A null result or a non-User Authenticable leaves authenticationInfo null.
		if (au != null && au instanceof User) {
			User loggedInUser = (User) au;
			lunaCredentialsId =  loggedInUser.getCredentialsId();
			authenticationInfo = new CredentialsAuthenticationInfo(upToken.getUsername(),upToken.getPassword(), getName(), lunaCredentialsId);
			authenticationInfo.setAuthenticable(au);
		}
		
		// Returning null tells Shiro no account matched these credentials.
		return authenticationInfo;
	}
	
	protected AuthorizationInfo doGetAuthorizationInfo(
			PrincipalCollection principals) {
		
		if (principals == null) {
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}
		
		// Principals must be a CredentialsPrincipalCollection, because the roles are looked up by
		// its credentials id; any other collection type fails this cast with a ClassCastException.
		CredentialsPrincipalCollection cPrincipals = (CredentialsPrincipalCollection)principals;

		// only the username is used..
		@SuppressWarnings("unchecked")
		String username = (String) getAvailablePrincipal(cPrincipals);

		logger.debug("Obtaining authz info for credentialsId = " +  cPrincipals.getCredentialsId());
		
		Connection conn = null;
		Set<String> roleNames = null;
		Set<String> permissions = null;

		roleNames = new LinkedHashSet<String>();
		permissions = new LinkedHashSet<String>();

		try {

			// One connection serves all three lookups and is always closed in the finally block,
			// including after a SQLException.
			conn = dataSource.getConnection();
		
			roleNames = getRoleNamesForCredentials(conn, cPrincipals.getCredentialsId());

			if (permissionsLookupEnabled) {
				permissions = getPermissions(conn, username, roleNames);
			}
			
			if (isSuperAdmin(conn, username)) {
				// This guard covers a role lookup that returned null.
				if (roleNames == null) roleNames = new LinkedHashSet<String>();
				roleNames.add(PermissionManager.getRoleSuperAdmin());
			}

		} catch (SQLException e) {
			String message = "There was a SQL error while authorizing user [" + username + "]";
			if (logger.isErrorEnabled()) {
				logger.error(message, e);
			}

			throw new AuthorizationException(message, e);
		} finally {
			JdbcUtils.closeConnection(conn);
		}

		// Each loop adds its derived permission to the set it is iterating and breaks at once, so
		// the iterator is never advanced after the change. For example, "read:entity:42" adds the
		// library permission, and "edit:collection:7" adds the collection-manager permission.
		// Without the break, the next iteration step could throw ConcurrentModificationException.
		if(permissions !=null){

			for (String p : permissions) {
				if (p.startsWith("read:entity") || p.startsWith("view:media")) {
					permissions.add(PermissionManager.getLunaLibrary());
					break;
				}
			}

			for (String p : permissions) {
				if (p.startsWith("create:media") || p.startsWith("create:entity") ) {
					permissions.add(PermissionManager.getLunaUploader());
					break;
				}
			}

			for (String p : permissions) {
				if (p.equals("create:collection") || p.equals("delete:collection") || p.startsWith("edit:collection:")) {
					permissions.add(PermissionManager.getLunaCollectionManager());
					break;
				}
			}
			for (String p : permissions) {
				if (p.equals("create:template") || p.equals("delete:template") || p.equals("edit:template") ) {
					permissions.add(PermissionManager.getLunaTemplateManager());
					break;
				}
			}
		}

		CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo(roleNames);
		info.setStringPermissions(permissions);
		
		// The super-admin role, whether it came from the role lookup or was added above, receives
		// AllPermission, which makes every permission check pass.
		if (roleNames.contains(PermissionManager.getRoleSuperAdmin())) {
			// add the all permission
			info.addObjectPermission(new AllPermission());
		}

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (String p : permissions) {
				sb.append(" " + p);
			}

			logger.debug("user: " + username + " has permissions:" + sb);
		}

		// The credentials id is copied onto the result so that later authorization data stays tied
		// to the same credentials as the principals.
		info.setCredentialsId(cPrincipals.getCredentialsId());
		return info;
	}

	
	public boolean supports(AuthenticationToken token) {
		
		if (token == null) {
			return false;
		}
		
		// Only an exact WebServiceRealm accepts IpAddressUsernamePasswordToken and its subclasses.
		// Subclasses fall back to the configured authentication token class.
		if (this.getClass() == WebServiceRealm.class) {
			return IpAddressUsernamePasswordToken.class.isAssignableFrom(token.getClass());
		} else {
			return getAuthenticationTokenClass().isAssignableFrom(token.getClass());
		}		
	}
	

	/**
	 * The override changes no behaviour; it exposes the inherited lookup, including its caching,
	 * as a public method.
	 */
	@Override
	public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
		return super.getAuthorizationInfo(principals);
	}
	

	public void clearAuthorizationCache(PrincipalCollection principals) {
		clearCachedAuthorizationInfo(principals);
	}

	
	/**
	 * The whole authorization cache is cleared first, so a failure in resetLunaCaches, which is
	 * only printed, cannot leave stale Shiro entries.
	 */
	public void clearAllCachedAuthorizationInfo() {

		Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();

		if (cache != null) {
			cache.clear();
		}
		
		try {
			insight.resetLunaCaches();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void clearAuthenticationCache(PrincipalCollection principals) {
		clearCachedAuthenticationInfo(principals);
	}
	
	@Override
	public User getUser(String username) {
		return insight.getUser(username);
	}
	
	@Override
	public boolean isSslEnabled() {
		// The SSL flag is read from the application configuration on every call and is not cached
		// here.
		return insight.getApplicationConfiguration().isSslEnabled();
	}
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

}
