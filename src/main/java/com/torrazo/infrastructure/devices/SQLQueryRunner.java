/*
 * Wraps one SQLite JDBC connection for the device database. connect first tries a keyed open and
 * falls back to a plain open. runQuery prepares and executes a query, leaving its result set in a
 * shared field. collectResults or collectAllResults then reads that result set and closes it.
 * Because statement, resultSet and connection are shared fields, each new runQuery replaces the
 * previous result, so a collect call must come after the query it reads and before the next one.
 * runSQL executes non-query statements on its own statement, leaving the stored result untouched.
 */
package com.torrazo.infrastructure.devices;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SQLQueryRunner {
	private Statement statement;
	private ResultSet resultSet;
	private Connection connection;

   public void connect(String databaseFilePathName)
         throws DeviceDBEnvironmentException {
		try {
			// The plain open is tried only when the keyed attempt returns false. An exception from
			// the plain open is wrapped below.
			if (!initializeEncryptedConnection(databaseFilePathName)) {
			   initializeUnencryptedConnection(databaseFilePathName);
			}
		} catch (Exception e) {
			// Nulling the connection makes later runQuery, collect and runSQL calls report a lost
			// connection instead of using a half-initialized one.
			connection = null;
			throw new DeviceDBEnvironmentException("Can't initialize connection to "
					+ databaseFilePathName, e);
		}
	}

	private boolean initializeEncryptedConnection(String databaseFilePathName) {
	   boolean successfulConnection = false;
		try {
			Class.forName("org.sqlite.JDBC");
			connection = DriverManager.getConnection("jdbc:sqlite:/"
                  + databaseFilePathName);

			// Supply the database encryption key.
			statement = connection.createStatement();
			statement.execute("PRAGMA key = 'DATABASE_KEY_PLACEHOLDER';");
			statement.close();

			// Turn off the journal file.
			statement = connection.createStatement();
			statement.execute("PRAGMA journal_mode = OFF;");
			statement.close();

			// The schema table can only be read if the key was accepted.
			statement = connection.createStatement();
			resultSet = statement.executeQuery("SELECT * FROM sqlite_master LIMIT 2;");

			// next() is true only if the schema table returned at least one row, so an empty or
			// unreadable database counts as a failed keyed open.
			if (connection != null && resultSet != null && resultSet.next()) {
			   successfulConnection = true;
			}
		} catch (Exception e) {
			successfulConnection = false;
		}
		// A failed keyed attempt closes its connection before returning, so the plain open that
		// follows replaces it.
		if (!successfulConnection && connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				// The fallback opens a new connection regardless.
			}
		}
		return successfulConnection;
   }


   void initializeUnencryptedConnection(String databaseFilePathName)
         throws Exception {
      Class.forName("org.sqlite.JDBC");
      connection = DriverManager.getConnection("jdbc:sqlite:/"
            + databaseFilePathName);

      // ... turn off the journal file.
      statement = connection.createStatement();
      statement.execute("PRAGMA journal_mode = OFF;");
      statement.close();
   }

	/**
	 * The connection is only dropped, not closed. Every later call then throws
	 * DeviceDBEnvironmentException.
	 */
	public void breakConnection() {
		connection = null;
	}

	public void runQuery(String queryString) throws DeviceDBException {
      runQuery(queryString, Collections.<String>emptyList());
	}

	/** As runQuery(String), with values bound to the '?' placeholders in order. */
	public void runQuery(String queryString, List<String> parameters) throws DeviceDBException {
      if (connection != null) {
         try {
            // Closing the previous statement also closes its result set, so uncollected results of
            // the last query are discarded.
            if (statement != null) statement.close();
            PreparedStatement prepared = connection.prepareStatement(queryString);
            // JDBC parameters are 1-based, so parameters.get(0) binds to the first '?'. For
            // example, ["Arria V"] fills "SELECT id FROM family WHERE name = ?".
            for (int i = 0; i < parameters.size(); i++) prepared.setString(i + 1, parameters.get(i));
            statement = prepared;
            resultSet = prepared.executeQuery();
         } catch (SQLException e) {
            throw new DeviceDBException("Could not execute query: "
                  + queryString + " " + e.getMessage());
         }
      } else {
         throw new DeviceDBEnvironmentException(
               "Unexpectedly lost connection to the database");
      }
	}

	/**
	 * 
	 * @param fieldName
	 *          name of the value to collect form the result set, or null to
	 *          collect all columns of each row.
	 * @return the list of the fieldName data collected in the query.
	 * @throws DeviceDBEnvironmentException 
	 *          if there is no connection or no result set to collect.
	 */
	public List<String> collectResults(String fieldName) 
	      throws DeviceDBException, DeviceDBEnvironmentException {
		// With a null fieldName the list starts with a header line, and every value, including the
		// last, is followed by a comma. For columns id and name and one row (1, Arria V), the
		// result is ["id,name,", "1,Arria V,"]. A SQL NULL appears as the text null.
		List<String> queryResults = new ArrayList<String>();

		if (connection != null && resultSet != null) {
		   if (fieldName == null) {
		      // Get a list of columns like this, in one pass:
	         //   collectResults(null) collects all results in a comma
	         //   separated list.  The first row is the column names,
		      queryResults.add(getColumnNamesCommaSeparated());
		   }
	      try {
	         while (resultSet.next()) {
	            if (fieldName == null) {
	               // Get a list of columns like this, in one pass:
	               //   collectResults(null) collects all results in a comma
	               //   separated list. 

	               queryResults.add(allColumnsCommaSeparated());
               } else {
                  // The column is looked up by label. A label the query did not return raises
                  // SQLException, which is rethrown below as DeviceDBException.
                  queryResults.add(resultSet.getString(fieldName));
               }
   		      }
   			  // Closing the set here means each query's results can be collected only once. A new
   			  // runQuery is needed before collecting again.
   			  resultSet.close();
	      } catch (SQLException e) {
            throw new DeviceDBException("Could not read query result set", e);
		   }
		} else if (connection == null) {
		   throw new DeviceDBEnvironmentException(
               "Unexpectedly lost connection to the database");
		} else {
		   throw new DeviceDBEnvironmentException("There are no results to collect");
		}

		return queryResults;
	}

	public List<List<String>> collectAllResults() 
	      throws DeviceDBException, DeviceDBEnvironmentException {
      // Returns one list per row, with values in column order. Unlike collectResults(null), there
      // is no header row and no trailing commas.
      List<List<String>> queryResultRows = new ArrayList<List<String>>();

      try {
         if (connection != null && resultSet != null) {
            ResultSetMetaData meta = resultSet.getMetaData();
            int numberOfColumns = meta.getColumnCount();
   		    while (resultSet.next()) {
   		       List<String> rowData = new ArrayList<String>();
   		       // Column indexes run from 1 to the column count inclusive, matching JDBC's 1-based
   		       // numbering.
   		       for (int col = 1; col < numberOfColumns + 1; col++) {
   		          String fieldName = meta.getColumnName(col);
   		          rowData.add(resultSet.getString(fieldName));
   		       }
   			   queryResultRows.add(rowData);
   		    }
   			resultSet.close();
		
		  
		} else if (connection == null) {
			   throw new DeviceDBEnvironmentException(
	               "Unexpectedly lost connection to the database");
		} else {
			   throw new DeviceDBEnvironmentException("There are no " +
			  		"results to collect");
		}
      } catch (SQLException e) {
         throw new DeviceDBException("Could not read query result set", e);
      }

		return queryResultRows;
	}

	/**
	 * Uses a separate statement that is closed in finally even when execution fails. This keeps
	 * the stored statement and result set of the last runQuery intact for INSERT and UPDATE work
	 * between a query and its collect.
	 */
	void runSQL(String sql) throws DeviceDBException, DeviceDBEnvironmentException {
		try {
			if (connection != null) {
				Statement sqlStatement = connection.createStatement();
				try {
					sqlStatement.execute(sql);
				} finally {
					sqlStatement.close();
				}
			} else {
				throw new DeviceDBEnvironmentException("Unexpectedly lost connection to the database");
				   
			}
		} catch (SQLException e) {
			throw new DeviceDBException("Can't execute SQL: " + sql, e);
		}
	}

   /**
    * Builds the header line for collectResults(null): each column name followed by a comma, e.g.
    * "id,name,".
    */
   private String getColumnNamesCommaSeparated() throws DeviceDBException {
      StringBuilder columnsCommaSeparated = new StringBuilder();

      try {
         ResultSetMetaData meta = resultSet.getMetaData();
         int numberOfColumns = meta.getColumnCount();
         for (int col = 1; col < numberOfColumns + 1; col++) {
            String fieldName = meta.getColumnName(col);
            columnsCommaSeparated.append(fieldName + ",");
         }
      } catch (SQLException e) {
         throw new DeviceDBException("Can't collect all column names", e);
      }
      return columnsCommaSeparated.toString();
   }

   /**
    * Reads the row the result set currently points at, so it must only be called after next()
    * returned true.
    */
   private String allColumnsCommaSeparated() throws DeviceDBException {
      StringBuilder columnsCommaSeparated = new StringBuilder();

      try {
         ResultSetMetaData meta = resultSet.getMetaData();
         int numberOfColumns = meta.getColumnCount();
         for (int col = 1; col < numberOfColumns + 1; col++) {
            String fieldName = meta.getColumnName(col);
            columnsCommaSeparated.append(resultSet.getString(fieldName) + ",");
         }
      } catch (SQLException e) {
         throw new DeviceDBException("Can't collect all column data", e);
      }
      return columnsCommaSeparated.toString();
   }
}
