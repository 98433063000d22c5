/*
 * Keeps settings in a local SQLite file over JDBC: user email, proxy details, the last sync
 * version and a settings-initialised flag. initSettingsDB opens the connection and creates the
 * tables. Until it has run, every other method does nothing or returns a default: null, the empty
 * string, -1 or true. All reads and writes use the fixed userID 1, except saveUserIDToSettings,
 * which lets SQLite pick the key. A value is replaced by a delete batch and then an insert batch,
 * each run with auto-commit off and committed when auto-commit is switched back on.
 */
package com.solmenia.cipherdocs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;

public class Preferences {

	/**
	 * Null until initSettingsDB succeeds; each method treats null as meaning there is no database.
	 */
	private Connection settingsConnection;

	public void initSettingsDB(String settingsDBFileName) throws Exception {

		// Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite: URL;
		// the driver creates the file if it is missing.
		Class.forName("org.sqlite.JDBC");
		// Each table is created with if not exists, so calling this again on an existing file
		// keeps its data.
		settingsConnection = DriverManager.getConnection("jdbc:sqlite:" + settingsDBFileName);

		// create "UserInfo" table if it does not already exist
		settingsConnection.createStatement().executeUpdate(
				"create table if not exists UserInfo(" + "userID INTEGER PRIMARY KEY," + "userEmail TEXT" + ");");
		// KeyChain table
		settingsConnection.createStatement().executeUpdate("create table if not exists KeyChain(" + "userID INTEGER PRIMARY KEY,"
				+ "keyChainData BLOB" + ");");
		// ProxySettings table
		settingsConnection.createStatement().executeUpdate("create table if not exists ProxySettings(" + "userID INTEGER PRIMARY KEY,"
				+ "proxyUsername TEXT," + "proxyPassword TEXT," + "proxyHost TEXT," + "proxyPort INTEGER,"
				+ "proxyEnabled INTEGER" + ");");
		// excluded docs table
		settingsConnection.createStatement().executeUpdate("create table if not exists Exclusions(" + "userID INTEGER PRIMARY KEY,"
				+ "excludedDocID TEXT" + ");");
		// CipherDocsState
		settingsConnection.createStatement().executeUpdate("create table if not exists CipherDocsState(" + "userID INTEGER PRIMARY KEY,"
				+ "settingsInitPerformed INTEGER" + ");");

		// Synchronization info
		settingsConnection.createStatement().executeUpdate(
				"create table if not exists SyncInfo(" + "userID INTEGER PRIMARY KEY," + "lastSyncVerionNumber TEXT" + ");");
	}

	/**
	 * Replaces the stored proxy settings with the JSON string fields username, password, host and
	 * port, where port must hold a decimal integer, and always marks the proxy enabled. While
	 * settingsNeeded still reports true, it also records that settings initialisation is done.
	 */
	public void saveProxyConfigToSettings(JSONObject settings) throws Exception {
		if (settingsConnection == null) {
			return;
		}

		// read the new settings before the old ones are removed
		String username = settings.getString("username"), password = settings.getString("password"), host = settings.getString("host");
		// A missing field or a non-numeric port throws here, before the delete, so bad input
		// leaves the old row in place.
		int port = Integer.parseInt(settings.getString("port"));

		// remove old user settings
		PreparedStatement prep = settingsConnection.prepareStatement("delete from ProxySettings where userID = ?;");
		prep.setInt(1, 1);
		prep.addBatch();
		// force deletion of previous user settings before enabling auto commit
		settingsConnection.setAutoCommit(false);
		prep.executeBatch();
		// Under JDBC rules, switching auto-commit on commits the open transaction, so the delete
		// is final before the insert starts; if the insert then fails, no proxy row is left.
		settingsConnection.setAutoCommit(true);

		// Column order follows the table definition: userID, username, password, host, port,
		// enabled.
		prep = settingsConnection.prepareStatement("insert into ProxySettings values (?, ?, ?, ?, ?, ?);");
		prep.setInt(1, 1); // hard-coded user ID
		prep.setString(2, username);
		prep.setString(3, password);
		prep.setString(4, host);
		prep.setInt(5, port);
		prep.setInt(6, 1); // proxy enabled
		prep.addBatch();
		settingsConnection.setAutoCommit(false);
		prep.executeBatch();
		settingsConnection.setAutoCommit(true);

		// Saving proxy settings also sets the first-run flag: once the flag row holds 1,
		// settingsNeeded returns false and this block is skipped.
		if (settingsNeeded()) {
			prep = settingsConnection.prepareStatement("delete from CipherDocsState where userID = ?;");
			prep.setInt(1, 1); // hard-coded user ID
			prep.addBatch();
			// force deletion of previous state before enabling auto commit
			settingsConnection.setAutoCommit(false);
			prep.executeBatch();
			settingsConnection.setAutoCommit(true);

			PreparedStatement confirmSettingsDone = settingsConnection
					.prepareStatement("insert into CipherDocsState values (?, ?);");
			confirmSettingsDone.setInt(1, 1);
			confirmSettingsDone.setInt(2, 1);
			confirmSettingsDone.addBatch();
			settingsConnection.setAutoCommit(false);
			confirmSettingsDone.executeBatch();
			settingsConnection.setAutoCommit(true);
		}
	}

	/**
	 * Returns username, password, host and port in that order, with the port read back as text
	 * (8080 becomes "8080"). Returns null when no database is open or user 1 has no row.
	 */
	public String[] getProxyConfigFromDB() throws SQLException {
		if (settingsConnection == null) {
			return null;
		}
		String[] proxySettings = null;
		try (Statement statement = settingsConnection.createStatement();
				ResultSet rs = statement.executeQuery("select * from ProxySettings where userID = 1;")) {
			if (rs.next()) {
				proxySettings = new String[4];
				proxySettings[0] = rs.getString("proxyUsername");
				proxySettings[1] = rs.getString("proxyPassword");
				proxySettings[2] = rs.getString("proxyHost");
				proxySettings[3] = rs.getString("proxyPort");
			}
		}
		return proxySettings;
	}

	public void saveUserIDToSettings(String userEmail) throws SQLException {
		if (settingsConnection == null) {
			return;
		}
		// Passing NULL for the INTEGER PRIMARY KEY lets SQLite assign the next rowid. Nothing is
		// deleted first, so each call adds a row; on an empty table the first email gets userID 1,
		// the only row getUserEmailFromDB reads.
		PreparedStatement prep = settingsConnection.prepareStatement("insert into UserInfo values (NULL, ?);");
		prep.setString(1, userEmail);
		prep.addBatch();
		settingsConnection.setAutoCommit(false);
		prep.executeBatch();
		settingsConnection.setAutoCommit(true);
	}

	public String getUserEmailFromDB() throws SQLException {
		if (settingsConnection == null) {
			return "";
		}
		// At most one row can match the primary key; with none, the empty string is returned, the
		// same as with no database.
		ResultSet rs = settingsConnection.createStatement().executeQuery("select userEmail from UserInfo where userID = 1;");
		String userEmail = "";
		while (rs.next()) {
			userEmail = rs.getString("userEmail");
		}
		rs.close();
		return userEmail;
	}

	public void saveSyncVersionNumber(long versionNum) throws SQLException {
		if (settingsConnection == null) {
			return;
		}
		// remove old version number
		PreparedStatement prep = settingsConnection.prepareStatement("delete from SyncInfo where userID = ?;");
		prep.setInt(1, 1); // use same userID as fixed in all SQL queries that require user info
		prep.addBatch();

		settingsConnection.setAutoCommit(false);
		prep.executeBatch();
		settingsConnection.setAutoCommit(true);

		prep = settingsConnection.prepareStatement("insert into SyncInfo values (?, ?);");
		prep.setInt(1, 1);
		// Stored as lower-case hex text: 255 is written as ff and read back by
		// getLastVersionNumFromDB with radix 16.
		prep.setString(2, Long.toHexString(versionNum));
		prep.addBatch();

		settingsConnection.setAutoCommit(false);
		prep.executeBatch();
		settingsConnection.setAutoCommit(true);
	}

	/**
	 * Returns -1 without a database and 0 when no version has been saved, so callers can tell the
	 * two cases apart.
	 */
	public long getLastVersionNumFromDB() throws SQLException {
		if (settingsConnection == null) {
			return -1;
		}
		ResultSet rs = settingsConnection.createStatement().executeQuery("select lastSyncVerionNumber from SyncInfo where userID = 1;");
		long versionNum = 0;
		while (rs.next()) {
			versionNum = Long.parseLong(rs.getString("lastSyncVerionNumber"), 16);
		}
		rs.close();
		return versionNum;
	}

	/**
	 * Reports true unless the CipherDocsState row for user 1 holds a nonzero flag: no database, no
	 * row, a stored 0 or any query error all count as settings still needed.
	 */
	public boolean settingsNeeded() {
		try {
			if (settingsConnection == null) {
				return true; // can't check settings when there is no database - return true for
								// everything
			}
			ResultSet rs = settingsConnection.createStatement()
					.executeQuery("select settingsInitPerformed from CipherDocsState where userID = 1;");
			int settingsInitPerformed = 0;
			while (rs.next()) {
				settingsInitPerformed = rs.getInt("settingsInitPerformed");
			}
			rs.close();
			if (settingsInitPerformed == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
	}
}
