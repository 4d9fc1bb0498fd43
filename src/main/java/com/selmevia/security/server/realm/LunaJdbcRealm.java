package com.selmevia.security.server.realm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.shiro.realm.jdbc.JdbcRealm;
import org.apache.shiro.util.JdbcUtils;

/**
 * A JdbcRealm that also finds roles by credentials id and tells super admins.
 * The tables are those of schema.sql.
 */
public class LunaJdbcRealm extends JdbcRealm {

	protected static final String CREDENTIALS_ROLES_QUERY = "select role_name from credentials_roles where credentials_id = ?";

	protected static final String SUPER_ADMIN_QUERY = "select super_admin from users where username = ?";

	/**
	 * Finds the role names held under a credentials id.
	 * @param conn
	 * @param credentialsId
	 * @return the role names, empty if there are none
	 * @throws SQLException
	 */
	protected Set<String> getRoleNamesForCredentials(Connection conn, int credentialsId) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Keeps the rows in query order; a role listed twice for one id appears once.
		Set<String> roleNames = new LinkedHashSet<String>();
		try {
			ps = conn.prepareStatement(CREDENTIALS_ROLES_QUERY);
			ps.setInt(1, credentialsId);
			rs = ps.executeQuery();
			while (rs.next()) {
				roleNames.add(rs.getString(1));
			}
		} finally {
			// Closed in finally so a failing query still releases them; the connection belongs to
			// the caller and stays open.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
		}
		return roleNames;
	}

	/**
	 * Tells whether the user's row is marked super admin.
	 * @param conn
	 * @param username
	 * @return false too when there is no such user
	 * @throws SQLException
	 */
	protected boolean isSuperAdmin(Connection conn, String username) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(SUPER_ADMIN_QUERY);
			ps.setString(1, username);
			rs = ps.executeQuery();
			// No matching row gives false, and a SQL NULL super_admin also reads as false through
			// getBoolean.
			return rs.next() && rs.getBoolean(1);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
		}
	}
}
