package com.calmezo.io.datastore.impl.simjdbc;

import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.log.Log;
import com.calmezo.log.LogManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <p>
 * A <code>JDBCIdMapper</code> provides methods to update, remove, and retrieve mappings between
 * local id values and remote id values.
 * </p>
 */
public class JDBCIdMapper {
	private static final Log LOG = LogManager.getLog("JDBCIdMapper");

	private DataFolderConnection dataFolderConnection;
	private String username;
	private String remoteDataStoreURI;

	/**
	 * The data folder connection must be a JDBCDataFolderConnection; the cast is made here, so any
	 * other type fails when the mapper is created.
	 */
	public JDBCIdMapper(DataFolderConnection dataFolderConnection, String remoteDataStoreURI) {
		this.dataFolderConnection = dataFolderConnection;
		this.remoteDataStoreURI = remoteDataStoreURI;
		// The username is read once, so every mapping this instance reads or writes is scoped to
		// the login that was current at construction.
		this.username = ((JDBCDataFolderConnection) dataFolderConnection).getUsername();
	}

	/**
	 * <p>
	 * Maps the specified local id ('localId') with the specified remote id ('remoteId'). If the
	 * 'localId' is already mapped to a different remote id, this method will overwrite the remote
	 * id.
	 * </p>
	 * 
	 * @param localId
	 *            a local id identifying an object in the local data store
	 * @param remoteId
	 *            a remote id identifying the same object in the remote data store that 'localId'
	 *            identifies in the local data store
	 * @exception IOException
	 *                thrown if a database error occurs while storing the mapping
	 */
	public void map(String localId, String remoteId) throws IOException {
		try {
			Connection con = ((JDBCDataFolderConnection) dataFolderConnection).getConnection();

			ResultSet rs = null;
			Statement stmt = null;
			try {
				// Auto-commit is turned off so the lookup and the following update or insert are
				// committed together by the single commit below.
				con.setAutoCommit(false);

				// A scrollable, updatable result set is required because the row is changed
				// through updateRow or moveToInsertRow rather than a separate UPDATE or INSERT
				// statement.
				stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// A mapping row is keyed by ObjectID together with LoginID and RemoteDatastoreURI,
				// so the same local id can map to different remote ids for other users or other
				// remote stores.
				String selectSQL = new StringBuffer().append("SELECT ").append(DatabaseTables.COL_UNIQUE_ID).append(
						", ").append("ObjectID").append(", ").append("RemoteID")
						.append(", ").append("LoginID").append(", ").append(
								"RemoteDatastoreURI").append(" FROM ").append(
								"CALMEZO_SDSC_Map").append(" WHERE ").append("ObjectID")
						.append("='").append(escapeSQLString(con, localId)).append("' AND ").append(
								"LoginID").append("='").append(escapeSQLString(con, username))
						.append("' AND ").append("RemoteDatastoreURI").append("='").append(
								escapeSQLString(con, remoteDataStoreURI)).append("'").toString();
				rs = stmt.executeQuery(selectSQL);

				// Only the first matching row is updated; if several rows share the key, the
				// others keep their old RemoteID.
				if (rs.next()) {
					// found a row - update it with the new remoteId
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer().append("Updating map row.").append(" LocalId=").append(localId)
								.append(", remoteId=").append(remoteId).append(",username=").append(username).append(
										",remoteDataStoreURI=").append(remoteDataStoreURI).toString());
					}

					rs.updateString("RemoteID", remoteId);
					rs.updateRow();
				} else {
					// didn't find the row - insert a row for the mapping between localId and
					// remoteId
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer().append("Trying to insert a new map row.").append(" LocalId=")
								.append(localId).append(", remoteId=").append(remoteId).append(",username=").append(
										username).append(",remoteDataStoreURI=").append(remoteDataStoreURI)
								.toString());
					}

					// The insert row starts empty, so every key column must be set here or the new
					// row would not be found by the select above.
					rs.moveToInsertRow();

					// every mapping column is set explicitly before inserting the row
					rs.updateString("ObjectID", localId);
					rs.updateString("RemoteID", remoteId);
					rs.updateString("LoginID", username);
					rs.updateString("RemoteDatastoreURI", remoteDataStoreURI);
					rs.insertRow();
				}

				con.commit();
			} catch (SQLException sqle) {
				throw new JDBCDataFolderException(sqle.getMessage(), sqle);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException sqle2) {
					}
				}

				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqle2) {
					}
				}

				// Auto-commit is restored before closing so the connection is left in its default
				// mode; each step has its own try so one failure does not skip the next.
				if (con != null) {
					try {
						con.setAutoCommit(true);
					} catch (SQLException sqle2) {
					}

					try {
						con.close();
					} catch (SQLException sqle2) {
					}
				}
			}
		} catch (SQLException sqle) {
			// Failures from obtaining the connection and from the statements are both rethrown as
			// JDBCDataFolderException, which callers receive as an IOException.
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}
	}

	/**
	 * <p>
	 * Removes the mapping specified by the local id ('localId').
	 * </p>
	 * 
	 * @param localId
	 *            the id used to lookup the mapping to be removed
	 * @exception IOException
	 *                thrown if an error occurs which prevents the method from executing the delete
	 *                statement
	 */
	public void removeMap(String localId) throws IOException {
		try {
			Connection con = ((JDBCDataFolderConnection) dataFolderConnection).getConnection();

			Statement stmt = null;
			try {
				stmt = con.createStatement();
				if (LOG.isDebugEnabled()) {
					LOG.debug(new StringBuffer().append("Attempting to remove map.").append(" LocalId=").append(localId)
							.append(",username=").append(username).append(",remoteDataStoreURI=").append(
									remoteDataStoreURI).toString());
				}
				// The delete is limited to this user and remote store through getWhereClause, so
				// mappings of other logins are never removed.
				int deleted = stmt.executeUpdate(new StringBuffer().append("DELETE FROM ").append(
						"CALMEZO_SDSC_Map").append(" WHERE ").append("ObjectID").append(
						"='").append(escapeSQLString(con, localId)).append("' AND ").append(getWhereClause(con))
						.toString());

				// executeUpdate returns the number of deleted rows; zero, meaning no mapping
				// existed, is not logged.
				if (deleted < 0) {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer().append("Failed to delete id: ").append(localId).toString());
					}
				}
			} catch (SQLException sqle) {
				throw new JDBCDataFolderException(sqle.getMessage(), sqle);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqle2) {
					}
				}
				con.close();
			}
		} catch (SQLException sqle) {
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}
	}

	/**
	 * <p>
	 * Removes all the mappings of this user and remote data store.
	 * </p>
	 * 
	 * @exception IOException
	 *                thrown if an error occurs while executing the delete statement.
	 */
	public void dropMap() throws IOException {
		try {
			Connection con = ((JDBCDataFolderConnection) dataFolderConnection).getConnection();

			Statement stmt = null;
			try {
				stmt = con.createStatement();
				// Deletes every mapping for this username and remote data store URI; rows of other
				// users or stores are kept.
				int deleted = stmt.executeUpdate(new StringBuffer().append("DELETE FROM ").append(
						"CALMEZO_SDSC_Map").append(" WHERE ").append(getWhereClause(con)).toString());

				if (deleted < 0) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Failed to drop map.");
					}
				}
			} catch (SQLException sqle) {
				throw new JDBCDataFolderException(sqle.getMessage(), sqle);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqle2) {
					}
				}

				con.close();
			}
		} catch (SQLException sqle) {
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}
	}

	/**
	 * <p>
	 * Returns the local id value corresponding to the supplied remote id ('remoteId'). If no local
	 * id could be associated with the remote id ('remoteId'), then {@code null} is returned.
	 * </p>
	 * 
	 * @param remoteId
	 *            the remote id used to lookup the local id
	 * @return the local id corresponding to the supplied remote id or <code>null</code>
	 * @exception IOException
	 *                thrown if an error occurs while executing the select statement
	 */
	public String getLocalId(String remoteId) throws IOException {
		// A null remote id returns null without opening a connection.
		if (remoteId == null) {
			return null;
		}

		String localId = null;

		try {
			Connection con = ((JDBCDataFolderConnection) dataFolderConnection).getConnection();

			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.createStatement();
				String selectSQL = new StringBuffer().append("SELECT ").append("ObjectID").append(
						" FROM ").append("CALMEZO_SDSC_Map").append(" WHERE ").append(
						"RemoteID").append("='").append(escapeSQLString(con, remoteId)).append("' AND ").append(
						getWhereClause(con)).toString();
				rs = stmt.executeQuery(selectSQL);

				// Only the first matching row is used; if several local ids map to the same remote
				// id, which one is returned depends on the database row order.
				if (rs.next()) {
					localId = rs.getString(1);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer().append("Could not locate localId for remoteId=").append(remoteId)
								.append(",username=").append(username).append(",remoteDataStoreURI=").append(
										remoteDataStoreURI).toString());

					}
					if (LOG.isDebugEnabled()) {
						LOG.debug(selectSQL);
					}
				}
			} catch (SQLException sqle) {
				throw new JDBCDataFolderException(sqle.getMessage(), sqle);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException sqle2) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqle2) {
					}
				}
				con.close();
			}
		} catch (SQLException sqle) {
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}

		return localId;
	}

	/**
	 * <p>
	 * Returns the remote id value corresponding to the supplied local id ('localId'). If no remote
	 * id could be associated with the local id ('localId'), then {@code null} is returned.
	 * </p>
	 * 
	 * @param localId
	 *            the local id used to lookup the remote id
	 * @return the remote id corresponding to the supplied local id or <code>null</code>
	 * @exception IOException
	 *                thrown if an error occurs while executing the select statement
	 */
	public String getRemoteId(String localId) throws IOException {
		// A null local id returns null without opening a connection.
		if (localId == null) {
			return null;
		}

		String remoteId = null;

		try {
			Connection con = ((JDBCDataFolderConnection) dataFolderConnection).getConnection();

			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = con.createStatement();

				String selectStatement = new StringBuffer().append("SELECT ").append("RemoteID")
						.append(" FROM ").append("CALMEZO_SDSC_Map").append(" WHERE ").append(
								"ObjectID").append("='").append(escapeSQLString(con, localId)).append(
								"' AND ").append(getWhereClause(con)).toString();
				rs = stmt.executeQuery(selectStatement);

				if (rs.next()) {
					remoteId = rs.getString(1);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug(new StringBuffer().append("Could not located remoteId for localId=").append(localId)
								.append(",username=").append(username).append(",remoteDataStoreURI=").append(
										remoteDataStoreURI).toString());
					}
					if (LOG.isDebugEnabled()) {
						LOG.debug(selectStatement);
					}
				}
			} catch (SQLException sqle) {
				throw new JDBCDataFolderException(sqle.getMessage(), sqle);
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException sqle2) {
					}
				}
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sqle2) {
					}
				}
				con.close();
			}
		} catch (SQLException sqle) {
			throw new JDBCDataFolderException(sqle.getMessage(), sqle);
		}

		return remoteId;
	}

	/**
	 * Builds the LoginID and RemoteDatastoreURI conditions shared by the delete and select
	 * statements, with both values escaped.
	 */
	private String getWhereClause(Connection con) throws SQLException {
		return new StringBuffer().append("LoginID='").append(escapeSQLString(con, username))
				.append("' AND ").append("RemoteDatastoreURI").append("='").append(
						escapeSQLString(con, remoteDataStoreURI)).append("'").toString();
	}

	/**
	 * <p>
	 * Escapes a string for use in an SQL literal, as done by the owning data store connection.
	 * </p>
	 */
	private String escapeSQLString(Connection con, String sqlString) throws SQLException {
		// Escaping is delegated to the data store connection that owns this folder, which requires
		// it to be a JDBCDataStoreConnection.
		return ((JDBCDataStoreConnection) dataFolderConnection.getDataFolder().getDataStoreConnection())
				.escapeSQLString(con, sqlString);
	}
}
