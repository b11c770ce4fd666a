/*
 * Answers device-database queries against a SQLite file named device.db under the common devinfo
 * path, building each query with SQLQueryBuilder and running it through one shared SQLQueryRunner.
 * The no-argument constructor connects first and then records which families are installed,
 * because that step already queries the database. The String constructor skips both steps, leaving
 * sqlQueryRunner null and installedFamilies empty. Entity lists are cached per type after their
 * first query, while every other lookup queries again on each call. Query failures surface as
 * DeviceDBException.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class DeviceDB implements IDeviceDB {

  public static final String SQLITE_DATABASE_FILE = "device.db";
  protected SQLQueryRunner sqlQueryRunner;
  private List<String> installedFamilies = new ArrayList<String>();
  /**
   * Filled lazily by getEntities, one list per entity type; nothing in this class clears it, so
   * later database changes are not seen through getEntities.
   */
  private Map<EntityType,List<String>> entitiesByType = new EnumMap<IDeviceDB.EntityType, List<String>>(EntityType.class);

  public DeviceDB() throws DeviceDBEnvironmentException {
    // The connection must exist before identifyInstalledFamilies, which queries the family table
    // through customQuery.
    initConnectionToDatabaseFile(getDatabaseFilePath(SQLITE_DATABASE_FILE));
    identifyInstalledFamilies();
  }

  /*
   * Constructor that skips database initialization.
   */
  public DeviceDB(String dbFile){}

  void initConnectionToDatabaseFile(String dbFile) throws DeviceDBEnvironmentException {
    sqlQueryRunner = new SQLQueryRunner();
    sqlQueryRunner.connect(dbFile);
  }

  String getDatabaseFilePath(String dbFileName) throws DeviceDBEnvironmentException  {
    String dbFile = null;
    // A null devinfo path is the only failure case here, and it is reported as an environment
    // error rather than a query error.
    String commonDevinfoPath = DevFamilyListPath.getCommonDevinfoPath();
    if ( commonDevinfoPath != null) {
      dbFile = AltFile.append(commonDevinfoPath, dbFileName);
    } else
      throw  new DeviceDBEnvironmentException("Can't find common devinfo path.");
    return dbFile;
  }

  /**
   * Identify if a family is installed based on a family's entry in the database
   * and information in the quartus installation.
   * @throws DeviceDBEnvironmentException Thrown when the database can't be queried.
   */
  void identifyInstalledFamilies() throws DeviceDBEnvironmentException {
    try {
      // Each row holds a family name and its install directory; DISTINCT applies to the pair, so a
      // name listed with two directories is checked once per directory and can be added twice,
      // which contains still handles.
      List<List<String>> familyInstallations =
              customQuery("SELECT DISTINCT name, install_dir FROM family");
      for (List<String> familyInstallation : familyInstallations) {
        String name = familyInstallation.get(0);
        String installDir = familyInstallation.get(1);

        // A one-element list because DevInstallation.isFamilyInstalled takes a collection of
        // family names.
        List<String> familyList = new ArrayList<String>();
        familyList.add(name);
        if (DevInstallation.isFamilyInstalled(familyList, installDir))
          installedFamilies.add(name);
      }
    } catch (DeviceDBException e) {
      throw  new DeviceDBEnvironmentException("Can't identify installed families", e);
    }
  }

  @Override
  public boolean isInstalledFamily(String familyName) {
    // Case-sensitive match against the names found at construction only.
    return installedFamilies.contains(familyName);
  }


  @Override
  public List<String> getEntities(EntityType entityType) throws DeviceDBException {
    List<String> entities =  entitiesByType.get(entityType);
    // Only the first call for a type runs a query; later calls return that same list object, so
    // changes a caller makes to it persist in the cache.
    if ( entities == null) {
      SQLQueryBuilder selectEntityQuery  = new SQLQueryBuilder(entityType);
      String queryString = selectEntityQuery.getSQL();
      // Each query method runs its query and collects the results before doing anything else,
      // since the runner is shared across all calls.
      sqlQueryRunner.runQuery(queryString, selectEntityQuery.getParameters());
      entities = sqlQueryRunner.collectResults(selectEntityQuery.columnSelected());
      entitiesByType.put(entityType, entities);
    }
    return entities;

  }

  @Override
  public List<String> getRelatedEntities(EntityType parentEntityType, EntityType childEntityType, String parentEntityName) throws DeviceDBException {
    SQLQueryBuilder selectRelatedEntityQuery = new SQLQueryBuilder(parentEntityType, childEntityType, parentEntityName);
    String queryString = selectRelatedEntityQuery.getSQL();
    sqlQueryRunner.runQuery(queryString, selectRelatedEntityQuery.getParameters());
    return sqlQueryRunner.collectResults(selectRelatedEntityQuery.columnSelected());
  }

  @Override
  public List<String> getPropertyNames() {
    return SQLSchema.getDataColumns();
  }

  @Override
  public List<String> getPropertyValueForEntity(EntityType entityType, String entity, String propertyName) throws DeviceDBException {
    SQLQueryBuilder selectEntityPropertyQuery = new SQLQueryBuilder(entityType, entity, propertyName);
    String queryString = selectEntityPropertyQuery.getSQL();
    sqlQueryRunner.runQuery(queryString, selectEntityPropertyQuery.getParameters());
    return sqlQueryRunner.collectResults(selectEntityPropertyQuery.columnSelected());
  }

  @Override
  public List<String> getPropertyValuesForEntities(EntityType entityType, Collection<String> entities, String propertyName) throws DeviceDBException {
    SQLQueryBuilder selectEntityPropertyValuesQuery = new SQLQueryBuilder(entityType, entities, propertyName);
    String queryString = selectEntityPropertyValuesQuery.getSQL();
    sqlQueryRunner.runQuery(queryString, selectEntityPropertyValuesQuery.getParameters());
    return sqlQueryRunner.collectResults(selectEntityPropertyValuesQuery.columnSelected());
  }

  @Override
  public List<String> getPropertyValues(String propertyName) throws DeviceDBException {
    // A null property name is rejected before any query is built.
    if (propertyName != null) {
      SQLQueryBuilder selectEntityPropertyQuery = new SQLQueryBuilder(propertyName);
      String queryString = selectEntityPropertyQuery.getSQL();
      sqlQueryRunner.runQuery(queryString, selectEntityPropertyQuery.getParameters());
      return sqlQueryRunner.collectResults(selectEntityPropertyQuery.columnSelected());
    } else {
      throw new DeviceDBException("Can't get values for null property.");
    }
  }

  @Override
  public List<String> getEntitiesWhere(EntityType entityType, String propertyName, Comparator comparator, String propertyValue) throws DeviceDBException {
    SQLQueryBuilder selectEntitiesWhereQuery = new SQLQueryBuilder(entityType, propertyName, comparator, propertyValue);
    String queryString = selectEntitiesWhereQuery.getSQL();
    sqlQueryRunner.runQuery(queryString, selectEntitiesWhereQuery.getParameters());
    return sqlQueryRunner.collectResults(selectEntitiesWhereQuery.columnSelected());
  }

  @Override
  public List<String> filterEntities(Collection<String> entities, EntityType entityType, String propertyName, Comparator comparator, String propertyValue) throws DeviceDBException {
    SQLQueryBuilder selectEntitiesWhereQuery = new SQLQueryBuilder(entities, entityType, propertyName, comparator, propertyValue);
    String queryString = selectEntitiesWhereQuery.getSQL();
    sqlQueryRunner.runQuery(queryString, selectEntitiesWhereQuery.getParameters());
    List<String> included = sqlQueryRunner.collectResults(selectEntitiesWhereQuery.columnSelected());
    // The query returns the entities that match, and this method returns the rest of the given
    // entities. For example, entities [a, b, c] with a query result of [b] give [a, c]. removeAll
    // drops every copy of a matched name, so duplicates in the input are removed together.
    List<String> excluded = new ArrayList<String>(entities);
    excluded.removeAll(included);
    return excluded;
  }

  /**
   * Perform a custom query on the database and return the results as a lists of
   * lists of Strings representing columns.
   *
   * @param queryString SQL query
   * @return QueryResults.  First list represents the rows.  Second list
   * represents columns of a row.
   * @throws DeviceDBException Thrown when the query fails.
   */
  @Override
  public List<List<String>> customQuery(String queryString) throws DeviceDBException {
    // Runs the SQL text exactly as given, with no bound parameters, and returns every column of
    // every row.
    sqlQueryRunner.runQuery(queryString);
    return sqlQueryRunner.collectAllResults();
  }

}
