/*
 * Seeds an in-memory H2 database with two users, wires a WebServiceRealm into a web security
 * manager and prints what ShiroSecurity gives for a right and a wrong password and for each user's
 * roles and permissions. It then takes an OAuth consumer from request token to access token and
 * finds the accessor again by that access token.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.security.oauth.LunaOAuthProvider;
import com.selmevia.security.server.ShiroSecurity;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthMessage;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

/**
 * Runs the security service and the OAuth provider on an H2 database in memory.
 */
public class Example {

	/**
	 * @param args none
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
		// rows seeded in the try block below are still there when the realm connects.
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			RunScript.execute(conn, new InputStreamReader(Example.class.getResourceAsStream("/schema.sql")));
			// The third column is the credentials id and the fourth the super admin flag, so alice
			// holds credentials 7 and root holds credentials 1 as a super admin.
			st.execute("insert into users values ('alice', 'secret', 7, false), ('root', 'toor', 1, true)");
			// Roles hang on credentials ids, not on usernames.
			st.execute("insert into credentials_roles values (7, 'editor'), (1, 'admin')");
			st.execute("insert into roles_permissions values ('editor', 'read:entity:12'), ('editor', 'create:media'),"
					+ " ('admin', 'create:template')");
		}

		WebServiceRealm realm = new WebServiceRealm();
		realm.setDataSource(dataSource);
		// Without this the realm would not read roles_permissions, and every permission set would
		// be empty.
		realm.setPermissionsLookupEnabled(true);
		realm.setInsight(new InsightFacade(dataSource, new ApplicationConfiguration(false)));
		// ShiroSecurity is built with no manager, so it reaches the realm through this static
		// manager, which must be set first.
		SecurityUtils.setSecurityManager(new DefaultWebSecurityManager(realm));

		ShiroSecurity security = new ShiroSecurity();
		LunaAuthenticationInfo login = security.webServiceLogin("127.0.0.1", "alice", "secret");
		System.out.println("alice, right password: authenticated=" + login.isAuthenticated()
				+ ", credentialsId=" + login.getUser().getCredentialsId());
		// A wrong password gives authenticated=false and a message instead of throwing.
		login = security.webServiceLogin("127.0.0.1", "alice", "wrong");
		System.out.println("alice, wrong password: authenticated=" + login.isAuthenticated() + ", message=" + login.getMessage());
		for (String[] user : new String[][] { { "alice", "7" }, { "root", "1" } }) {
			LunaAuthorizationInfo authz = security.webServiceLunaAuthorizationInfo(user[0], Integer.parseInt(user[1]));
			System.out.println(user[0] + ": roles=" + authz.getRoles() + ", permissions=" + authz.getPermissions()
					+ ", superAdmin=" + authz.isSuperAdmin());
		}

		LunaOAuthProvider provider = new LunaOAuthProvider();
		// Each map gives one consumer's key, secret and name.
		provider.loadConsumers(Arrays.asList(Map.of("consumerKey", "viewer", "consumerSecret", "s3cret", "consumerName", "Viewer")));
		OAuthAccessor accessor = new OAuthAccessor(provider.getConsumer(new OAuthMessage("GET", "http://localhost/request",
				Map.of("oauth_consumer_key", "viewer").entrySet())));
		provider.generateRequestToken(accessor);
		System.out.println("request token: " + accessor.requestToken);
		// Records the username alice and the list holding 12 on the accessor; the username is read
		// back at the end.
		provider.markAsAuthorized(accessor, "alice", Arrays.asList("12"));
		provider.generateAccessToken(accessor);
		// The static lookup finds the accessor by the oauth_token parameter alone.
		OAuthAccessor found = LunaOAuthProvider.getAccessor(new OAuthMessage("GET", "http://localhost/resource",
				Map.of("oauth_token", accessor.accessToken).entrySet()));
		System.out.println("access token " + found.accessToken + " authorized for " + found.getProperty("username"));
	}
}
