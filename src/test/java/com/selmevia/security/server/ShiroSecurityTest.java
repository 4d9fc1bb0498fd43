/*
 * Runs ShiroSecurity against a WebServiceRealm on an in-memory H2 database that is rebuilt from
 * schema.sql before each test, with alice, root and bob holding credentials 7, 1 and 9 and the
 * roles editor, admin and viewer. The tests cover logins, the realm order for super user logins,
 * user lookup without login, roles and derived luna permissions, subject checks, logout, the SSL
 * flag, cache clearing, and a WebServiceClientRealm that goes back through the same service. Each
 * test uses the static manager set in setUp.
 */
package com.selmevia.security.server;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Test;

/**
 * The Security service and its realms, wired as a caller wires them, on H2 with schema.sql.
 */
public class ShiroSecurityTest {
	private static final String IP = "127.0.0.1";

	private JdbcDataSource dataSource;
	private WebServiceRealm realm;
	private DefaultWebSecurityManager manager;
	private ShiroSecurity security = new ShiroSecurity();

	@Before
	public void setUp() throws Exception {
		dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// DB_CLOSE_DELAY keeps the database between tests, so it is emptied before the schema
			// runs again; otherwise an earlier test's rows would remain.
			st.execute("drop all objects");
			RunScript.execute(conn, new InputStreamReader(getClass().getResourceAsStream("/schema.sql")));
			st.execute("insert into users values ('alice', 'secret', 7, false), ('root', 'toor', 1, true), ('bob', 'pw', 9, false)");
			st.execute("insert into credentials_roles values (7, 'editor'), (1, 'admin'), (9, 'viewer')");
			// bob's permissions sit just off the names that derive the collection and template
			// manager permissions, and the test below expects them not to.
			st.execute("insert into roles_permissions values ('editor', 'read:entity:12'), ('editor', 'create:media'),"
					+ " ('editor', 'edit:collection:5'), ('admin', 'create:template'),"
					+ " ('viewer', 'view:media:3'), ('viewer', 'edit:collection'), ('viewer', 'create:templates')");
		}
		realm = webServiceRealm(new WebServiceRealm());
		manager = new DefaultWebSecurityManager(realm);
		SecurityUtils.setSecurityManager(manager);
		// Drops any subject an earlier test bound to this thread, so SecurityUtils.getSubject
		// builds a new one from the new manager.
		ThreadContext.remove();
	}

	private WebServiceRealm webServiceRealm(WebServiceRealm r) {
		r.setDataSource(dataSource);
		r.setPermissionsLookupEnabled(true);
		// The true here is what isSslEnabledGivesTheApplicationConfiguration expects back.
		r.setInsight(new InsightFacade(dataSource, new ApplicationConfiguration(true)));
		return r;
	}

	@Test
	public void loginLogsInAndRefusesAWrongPassword() {
		security.login(IP, "alice", "secret");
		assertTrue(SecurityUtils.getSubject().isAuthenticated());
		SecurityUtils.getSubject().logout();
		try {
			security.login(IP, "alice", "wrong");
			fail("a wrong password logged in");
		} catch (AuthenticationException expected) {
			assertFalse(SecurityUtils.getSubject().isAuthenticated());
		}
	}

	@Test
	public void webServiceLoginGivesTheUserOrAMessage() {
		LunaAuthenticationInfo info = security.webServiceLogin(IP, "alice", "secret");
		assertTrue(info.isAuthenticated());
		assertEquals(7, info.getUser().getCredentialsId());
		for (String[] wrong : new String[][] { { "alice", "wrong" }, { "nobody", "secret" } }) {
			info = security.webServiceLogin(IP, wrong[0], wrong[1]);
			assertFalse(info.isAuthenticated());
			assertNull(info.getUser());
			assertNotNull(info.getMessage());
		}
	}

	@Test
	public void superUserLoginAsksTheWebServiceRealmFirst() {
		// The empty anonymous subclass gives a realm whose class is not exactly WebServiceRealm.
		WebServiceRealm subclass = webServiceRealm(new WebServiceRealm() { });
		subclass.setName("subclass");
		realm.setName("plain");
		manager.setRealms(Arrays.asList(subclass, realm));
		IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken("alice", "secret");
		// With false the realms answer in their set order, so subclass does; with true the realm
		// of the plain WebServiceRealm class answers first.
		assertEquals("subclass", realmOf(security.getCredentialsAuthenticationInfo(token, manager, false).getPrincipals()));
		assertEquals("plain", realmOf(security.getCredentialsAuthenticationInfo(token, manager, true).getPrincipals()));
		// The super user login must leave the manager's realm order as it was set.
		assertSame(subclass, manager.getRealms().iterator().next());
		assertEquals(7, security.webServiceLogin(IP, "alice", "secret", true).getUser().getCredentialsId());
	}

	private static String realmOf(PrincipalCollection principals) {
		return principals.getRealmNames().iterator().next();
	}

	@Test
	public void webServiceLunaAuthenticationInfoFindsTheUserByName() {
		assertEquals(7, security.webServiceLunaAuthenticationInfo(IP, "alice").getUser().getCredentialsId());
		// The lookup finds the user without logging the subject in.
		assertFalse(SecurityUtils.getSubject().isAuthenticated());
		assertNull(security.webServiceLunaAuthenticationInfo(IP, "nobody").getUser());
	}

	@Test
	public void webServiceLunaAuthorizationInfoGivesRolesAndDerivedPermissions() {
		security.login(IP, "alice", "secret");
		LunaAuthorizationInfo alice = security.webServiceLunaAuthorizationInfo("alice", 7);
		// The authorization lookup logs the current subject out.
		assertFalse(SecurityUtils.getSubject().isAuthenticated());
		assertEquals(7, alice.getCredentialsId());
		assertEquals(Set.of("editor"), alice.getRoles());
		// read:entity:12 derives luna:library, create:media derives luna:uploader and
		// edit:collection:5 derives luna:collectionManager; with no template permission there is
		// no luna:templateManager.
		assertEquals(Set.of("read:entity:12", "create:media", "edit:collection:5",
				"luna:library", "luna:uploader", "luna:collectionManager"), alice.getPermissions());
		assertFalse(alice.isSuperAdmin());

		// Collection and template permissions derive only from the exact names or the edit prefix.
		assertEquals(Set.of("view:media:3", "edit:collection", "create:templates", "luna:library"),
				security.webServiceLunaAuthorizationInfo("bob", 9).getPermissions());

		LunaAuthorizationInfo root = security.webServiceLunaAuthorizationInfo("root", 1);
		// root's admin role gains SuperAdmin because its user row is flagged, and create:template
		// derives luna:templateManager while no read permission means no luna:library.
		assertEquals(Set.of("admin", "SuperAdmin"), root.getRoles());
		assertEquals(Set.of("create:template", "luna:templateManager"), root.getPermissions());
		assertTrue(root.isSuperAdmin());
	}

	@Test
	public void aLoggedInSubjectIsAuthorizedThroughTheRealm() {
		security.login(IP, "alice", "secret");
		Subject subject = SecurityUtils.getSubject();
		// After a normal login the subject is checked against the same derived permissions.
		assertTrue(subject.isPermitted("luna:uploader"));
		assertFalse(subject.isPermitted("luna:templateManager"));
		subject.logout();
		security.login(IP, "root", "toor");
		// A super admin holds AllPermission, so an arbitrary permission string passes.
		assertTrue(SecurityUtils.getSubject().isPermitted("delete:anything"));
	}

	@Test
	public void logoutEndsTheSubjectAndTheSession() {
		security.login(IP, "alice", "secret");
		HttpServletRequest request = mock(HttpServletRequest.class);
		HttpSession session = mock(HttpSession.class);
		// Only getSession(false) is stubbed, so the test covers logout reaching an existing
		// session without making a new one.
		when(request.getSession(false)).thenReturn(session);
		security.logout(request);
		assertFalse(SecurityUtils.getSubject().isAuthenticated());
		verify(session).invalidate();
	}

	@Test
	public void isSslEnabledGivesTheApplicationConfiguration() {
		assertTrue(security.isSslEnabled());
	}

	@Test
	public void clearAllCachedAuthorizationInfoEmptiesTheCaches() throws Exception {
		// Set before login so the realm gets an authorization cache to fill.
		manager.setCacheManager(new MemoryConstrainedCacheManager());
		security.login(IP, "alice", "secret");
		assertTrue(SecurityUtils.getSubject().isPermitted("luna:library"));
		// The isPermitted call above made the one cached entry.
		assertEquals(1, realm.getAuthorizationCache().size());
		assertEquals(7, realm.getUser("alice").getCredentialsId());
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			st.execute("update users set credentials_id = 8 where username = 'alice'");
		}
		// Still 7 after the update, so the test expects the user lookup to be cached.
		assertEquals(7, realm.getUser("alice").getCredentialsId());

		// Clearing must empty the authorization cache and also drop the cached user, so the new
		// credentials id 8 is read.
		realm.clearAllCachedAuthorizationInfo();
		assertEquals(0, realm.getAuthorizationCache().size());
		assertEquals(8, realm.getUser("alice").getCredentialsId());
		assertTrue(realm.supports(new IpAddressUsernamePasswordToken("alice", "secret")));
		// The realm takes only IpAddressUsernamePasswordToken, not its plain parent class.
		assertFalse(realm.supports(new UsernamePasswordToken("alice", "secret")));
	}

	@Test
	public void theClientRealmGoesThroughTheServersSecurity() {
		WebServiceClientRealm client = new WebServiceClientRealm();
		// The client realm calls back into the same ShiroSecurity, which works against the server
		// manager set in setUp.
		client.setSecurity(security);
		DefaultWebSecurityManager clientManager = new DefaultWebSecurityManager(client);
		// Passing the client manager sends this authentication through the client realm.
		CredentialsAuthenticationInfo info = security.getCredentialsAuthenticationInfo(
				new IpAddressUsernamePasswordToken("alice", "secret"), clientManager, false);
		CredentialsPrincipalCollection principals = (CredentialsPrincipalCollection) info.getPrincipals();
		assertEquals(7, principals.getCredentialsId());
		// The role check runs the client's authorization lookup with the credentials id 7 held in
		// the principals.
		assertTrue(clientManager.hasRole(principals, "editor"));
		assertTrue(clientManager.isPermitted(principals, "luna:collectionManager"));
		assertFalse(clientManager.isPermitted(principals, "luna:templateManager"));
		// A wrong password makes the client realm return null, and so null comes back here.
		assertNull(security.getCredentialsAuthenticationInfo(
				new IpAddressUsernamePasswordToken("alice", "wrong"), clientManager, false));

		PrincipalCollection root = security.getCredentialsAuthenticationInfo(
				new IpAddressUsernamePasswordToken("root", "toor"), clientManager, false).getPrincipals();
		// root's AllPermission reaches the client through the super admin flag.
		assertTrue(clientManager.isPermitted(root, "delete:anything"));
	}
}
