/*
 * Device database backed by a temporary copy of an empty SQLite database file. Entities,
 * relations, properties, traits, aliases and compatible parts are written by building SQL strings,
 * with every quoted value passed through escapeLiteral. Installed families are tracked in an
 * in-memory list instead of in the database. Entities must be added before they are related or
 * given properties, because each update selects rows by name; with no match, an UPDATE changes
 * nothing and an INSERT ... SELECT inserts nothing.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.AltFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WriteableDeviceDB extends DeviceDB implements IWriteableDeviceDB {
   private static final String EMPTY_DATABASE_FILE = "device_empty.db";
   private List<String> installedFamilies = new ArrayList<String>();

   public WriteableDeviceDB() throws DeviceDBEnvironmentException {
      super("bypass superclass initialization because we do it here.");
      // Each instance copies the empty database to its own temporary file, so instances do not
      // share data. createTestDatabase either returns a file or throws.
      File testDatabaseFile = createTestDatabase();
      if (testDatabaseFile != null) {
         initConnectionToDatabaseFile(testDatabaseFile.getAbsolutePath());
      } else {
         throw new DeviceDBEnvironmentException(
               "Could not create a temporary test database.");
      }
   }

   @Override
   public String toString() {
      StringBuilder dbString = new StringBuilder();
      String lineSeparator = System.getProperty("line.separator");

      // Lists the distinct table names in sqlite_master, then dumps each table with
      // collectResults(null). Each section therefore holds the upper-cased table name, a
      // comma-terminated header line and one comma-terminated line per row.
      String resultsTable = "tbl_name";
      String queryString = "SELECT distinct " + resultsTable
            + " from sqlite_master";
      try {
         sqlQueryRunner.runQuery(queryString);
         List<String> tblNames = sqlQueryRunner.collectResults(resultsTable);

         for (String tbl : tblNames) {
            dbString.append(lineSeparator + tbl.toUpperCase() + ":"
                  + lineSeparator);
            String selectAllFromTableString = "SELECT * from " + tbl;
            sqlQueryRunner.runQuery(selectAllFromTableString);
            List<String> rowsDataString = sqlQueryRunner.collectResults(null);
            for (String rowDataString : rowsDataString) {
               dbString.append(rowDataString + lineSeparator);
            }
         }
      } catch (DeviceDBException e) {
         // toString cannot throw checked exceptions, so database failures surface as
         // RuntimeException.
         throw new RuntimeException("Caught exception stringifying database: ",
               e);
      }

      return dbString.toString();
   }

   @Override
   public void setRelatedEntity(EntityType entityType,
                                String entityName,
                                EntityType startEntity,
                                String startEntityName)
                                      throws DeviceDBException {
      // For FAMILY "Arria V" and DIE "5AGT", the joining table is "die" and the built SQL is
      // UPDATE die SET family_id = (SELECT id FROM family WHERE family.Name = 'Arria V') WHERE
      // die.Name = '5AGT'. Pairs other than family–die and die–part get a no_fk_between_ name
      // instead of a table.
      String joiningTable = tableWithForeignKeyToOther(
            entityType.toString(), startEntity.toString());
      String refTable = entityType.toString();
      String refEntityName = entityName;
      String pointEntityName = startEntityName;
      // When the first entity's own table holds the foreign key, the roles are swapped, so the
      // same statement results whichever order the two entities are given in.
      if (refTable.equals(joiningTable)) {
         refTable = startEntity.toString();
         refEntityName = startEntityName;
         pointEntityName = entityName;
      }

      StringBuilder sqlInsertEntityRelation = new StringBuilder();
      sqlInsertEntityRelation.append("UPDATE " + joiningTable + " ");
      sqlInsertEntityRelation.append("SET " + refTable + "_id = "
            + "(SELECT id ");
      sqlInsertEntityRelation.append("FROM " + refTable + " ");
      sqlInsertEntityRelation.append("WHERE " + refTable + ".Name = '"
            + escapeLiteral(refEntityName) + "') ");
      sqlInsertEntityRelation.append("WHERE " + joiningTable + ".Name = '"
            + escapeLiteral(pointEntityName) + "'");
      sqlQueryRunner.runSQL(sqlInsertEntityRelation.toString());
   }

   @Override
   public void addEntity(EntityType entityType, String entityName)
         throws DeviceDBException {
      // A null name is ignored without error.
      if (entityName != null) {
         String sql = "INSERT into " + entityType.toString() + "("
               + SQLSchema.getColumnNameForEntity() + ") " + "values ('"
               + escapeLiteral(entityName) + "')";
         sqlQueryRunner.runSQL(sql);
      }
   }

   @Override
   public void setPropertyValueForEntity(EntityType entityType,
                                         String entityName,
                                         String property,
                                         String value)
                                               throws DeviceDBException {
      // Trait, alias and compatible_part values go to linking tables, so they use dedicated
      // inserts. Every other property is a column updated in place.
      if ("trait".equals(property)) {
         updateTrait(entityType, entityName, property, value);
      } else if ("alias".equals(property)) {
         if (entityType != EntityType.FAMILY) {
            throw new DeviceDBException(
                  "You can only set an alias on a family.");
         }
         updateAlias(entityType, entityName, property, value);
      } else if ("compatible_part".equals(property)) {
         addCompatiblePart(entityName, value);
      } else {
         String table = SQLSchema.getTableNameForProperty(property,
                                                          entityType);
         // The property's table must be the entity's own table. For example, dsp_count on a PART
         // maps to "die" and is rejected. Setting "name" maps to the entity's table and renames
         // the matching row.
         if (!table.equals(entityType.toString())) {
            throw new DeviceDBException("You can not set " + property + " for "
                  + entityType + ".  " + "Instead, set " + property + " using "
                  + table + ".");
         }
         // The property is written unquoted as a column name. Only a property that passed the
         // table check above reaches this statement.
         String sql = "UPDATE " + table + " set " + property + "='"
               + escapeLiteral(value) + "' WHERE " + entityType.toString() + "."
               + SQLSchema.getColumnNameForEntity() + "='"
               + escapeLiteral(entityName) + "'";
         sqlQueryRunner.runSQL(sql);
      }
   }

   private File createTestDatabase() throws DeviceDBEnvironmentException {
      try {
         // The copy is removed when the JVM exits, and any IOException is rethrown as
         // DeviceDBEnvironmentException.
         File tempDatabaseFile = File.createTempFile("test_device_db",
               ".sqlite");
         tempDatabaseFile.deleteOnExit();
         AltFile.copyFile(getTestDatabaseFilePath(),
                          tempDatabaseFile.getAbsolutePath());
         return tempDatabaseFile;
      } catch (IOException e) {
         // Encapsulate IOException as DeviceDBEnvironmentException.
         throw new DeviceDBEnvironmentException("Can't create test database", e);
      }
   }

   private String getTestDatabaseFilePath() throws DeviceDBEnvironmentException {
      return getDatabaseFilePath(EMPTY_DATABASE_FILE);
   }

   private void addCompatiblePart(String partName, String compatiblePart)
         throws DeviceDBException {
      String sql;

      // The compatible part is looked up first so that an unknown name fails with a clear message
      // instead of inserting nothing.
      sql = "SELECT id FROM part WHERE name='" + escapeLiteral(compatiblePart)
            + "'";
      sqlQueryRunner.runQuery(sql);
      List<String> compatPartIds = sqlQueryRunner.collectResults("id");

      if (compatPartIds.size() == 0) {
         throw new DeviceDBException(
               "Compatible part name is not a valid part.");
      }

      StringBuilder partHasCompatibleRelationship = new StringBuilder();
      partHasCompatibleRelationship.append("INSERT INTO "
            + "part_compatibility (part_id,compatible_part_id) ");
      // The id read from the database is embedded unquoted, and only the first match is used. If
      // partName matches no row, the INSERT ... SELECT adds nothing without error.
      partHasCompatibleRelationship.append("SELECT part.id, "
            + compatPartIds.get(0) + " ");
      partHasCompatibleRelationship.append("FROM part " + "WHERE part.name = '"
            + escapeLiteral(partName) + "'");
      sqlQueryRunner.runSQL(partHasCompatibleRelationship.toString());
   }

   private void updateTrait(EntityType entity,
                            String entityName,
                            String property,
                            String value) throws DeviceDBException {

      // Insert the trait into the database.
      // If the trait already exists, you will get an SQL exception, but don't
      // worry about it.
      try {
         StringBuilder insertTrait = new StringBuilder();
         insertTrait.append("INSERT INTO " + "trait" + "("
               + SQLSchema.getColumnNameForProperty(property) + ")" + " "
               + "values (" + "'" + escapeLiteral(value) + "')");
         // Any failure of this first insert is swallowed, including a missing connection. In that
         // case the linking runSQL below reports the lost connection.
         sqlQueryRunner.runSQL(insertTrait.toString());
      } catch (Exception e) {
         // don't worry about this exception.
      }

      // Associate the trait with the input device or family.
      // e.g. INSERT INTO part_trait (part_id, trait_id)
      //      SELECT EntityType.id, trait.id
      //      FROM part EntityType
      //      JOIN trait
      //      ON trait.name = 'Recommended for New Designs'
      //      WHERE EntityType.name = '5AGTFC3F40I2'
      StringBuilder createPropertyRelationship = new StringBuilder();
      // Here property is always "trait", so the linking table is the entity name plus "_trait",
      // for example part_trait or family_trait.
      createPropertyRelationship.append("INSERT INTO "
                                        + entity.toString()
                                        + "_" + property
                                        + " (" + entity.toString()
                                        + "_id, " + "trait_id" + ") ");
      createPropertyRelationship
            .append("SELECT EntityType.id, " + "trait.id ");
      createPropertyRelationship.append("FROM " + entity.toString()
                                        + " EntityType ");
      createPropertyRelationship.append("JOIN trait ");
      createPropertyRelationship.append("ON trait.name = '"
                                        + escapeLiteral(value) + "' ");
      createPropertyRelationship.append("WHERE EntityType.name = '"
                                        + escapeLiteral(entityName) + "' ");
      sqlQueryRunner.runSQL(createPropertyRelationship.toString());
   }

   private void updateAlias(EntityType entity,
                            String entityName,
                            String property,
                            String alias) throws DeviceDBException {
      StringBuilder createAliasRelationship = new StringBuilder();
      String addAliasTable = entity.toString() + "_alias";
      String joinColumn = entity.toString();
      // Only FAMILY reaches this method, giving INSERT INTO family_alias ( alias, family_id)
      // SELECT 'alias', family.id FROM family WHERE name = 'the family'.
      createAliasRelationship.append("INSERT INTO " + addAliasTable + " "
            + "( alias, " + joinColumn + "_id) ");
      createAliasRelationship.append("SELECT " + "'" + escapeLiteral(alias)
            + "', " + joinColumn + ".id ");
      createAliasRelationship.append("FROM " + entity.toString() + " ");
      createAliasRelationship.append("WHERE "
            + SQLSchema.getColumnNameForEntity() + "='"
            + escapeLiteral(entityName) + "' ");
      sqlQueryRunner.runSQL(createAliasRelationship.toString());
   }

   // Doubles single quotes so the value stays inside an SQL string literal.
   private static String escapeLiteral(String value) {
      // For example, Arria's becomes Arria''s. A null value stays null and is concatenated as the
      // text null, so it is stored as the string 'null'.
      return value == null ? null : value.replace("'", "''");
   }

   void setInstalled(String family) {
      // Duplicates are kept, which does not change the result of contains.
      installedFamilies.add(family);
   }

   @Override
   public boolean isInstalledFamily(String family) {
      // Answers only from the names given to setInstalled, not from the database.
      return this.installedFamilies.contains(family);
   }

   /**
    * Only family–die and die–part are recognized, in either order. die holds the family key and
    * part holds the die key, so ("part", "die") returns "part".
    */
   String tableWithForeignKeyToOther(String type1,
                                     String type2) {
      String joiningTable = "no_fk_between_" + type1
            + "_and_" + type2;

      if ("family".equals(type1) && "die".equals(type2)) {
         joiningTable = "die";
      }
      if ("family".equals(type2) && "die".equals(type1)) {
         joiningTable = "die";
      }

      if ("die".equals(type1) && "part".equals(type2)) {
         joiningTable = "part";
      }
      if ("die".equals(type2) && "part".equals(type1)) {
         joiningTable = "part";
      }

      return joiningTable;
   }

}
