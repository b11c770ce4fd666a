/*
 * Maps device-database property and entity names to SQLite table and column names, so query
 * builders can form SQL without spelling out the schema themselves. Properties resolve to the
 * table that stores them, while "name" and some display_name cases resolve to the entity's own
 * table.
 */
package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SQLSchema {

   /**
    * Builds a new list on each call, so a caller may change it without affecting others.
    */
   static List<String> getDataColumns() {
      List<String> dataColumns = new ArrayList<String>();
      dataColumns.add("alias");
      dataColumns.add("trait");
      dataColumns.add("dsp_count");
      dataColumns.add("user_io_count");
      dataColumns.add("pin_count");
      dataColumns.add("package_type");
      dataColumns.add("temperature");
      dataColumns.add("speed_grade");
      dataColumns.add("compatible_part");
      dataColumns.add("install_dir");
      dataColumns.add("display_name");
      return dataColumns;
   }

   /**
    * display_name depends on the entity type. FAMILY and PART resolve to "family" through the
    * install_dir/display_name branch, while DIE is excluded there and resolves to "die" further
    * down. An unknown property such as "foo" yields "foo_is_not_a_valid_property" rather than
    * throwing.
    */
   static String getTableNameForProperty(String property,
                                         IDeviceDB.EntityType entityTypeForPropertyValue) {
      final String tableName;

      if ("trait".equals(property)) {
         tableName = "trait";
      } else if ("alias".equals(property)) {
         tableName = "family_alias";
      } else if ("dsp_count".equals(property)) {
         tableName = "die";
      } else if (Arrays.asList("user_io_count", "pin_count", "package_type",
                               "temperature", "speed_grade", "compatible_part")
                       .contains(property)) {
         tableName = "part";
      } else if (Arrays.asList("install_dir", "display_name")
                       .contains(property)
            && !("display_name".equals(property)
                  && entityTypeForPropertyValue == IDeviceDB.EntityType.DIE)) {
         tableName = "family";
      } else if ("name".equals(property)) {
         tableName = getTableNameForEntity(entityTypeForPropertyValue);
      } else if ("display_name".equals(property)
            && Arrays
                  .asList(IDeviceDB.EntityType.FAMILY, IDeviceDB.EntityType.DIE)
                  .contains(
                        entityTypeForPropertyValue)) {
         tableName = getTableNameForEntity(entityTypeForPropertyValue);
      } else {
         tableName = property + "_is_not_a_valid_property";
      }

      return tableName;
   }

   static String getTableNameForEntity(IDeviceDB.EntityType entityType) {
      return entityType.toString();
   }

   static String getColumnNameForEntity() {
      return "name";
   }

   static String getColumnNameForProperty(String property) {
      final String columnName;

      // Trait values and compatible parts are matched by the name column of their tables, not by a
      // column named after the property.
      if (Arrays.asList("trait", "compatible_part")
                .contains(property)) {
         columnName = "name";
      } else {
         columnName = property;
      }

      return columnName;
   }

   /**
    * Matches the lowercase strings that EntityType.toString returns.
    */
   static boolean isEntity(String type) {
      return Arrays.asList("family", "die", "part")
            .contains(type);
   }
}
