package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds the SELECT behind each IDeviceDB query from SQLSchema. Entity tables form the chain
 * family &lt;- die (family_id) &lt;- part (die_id); traits, aliases and compatible parts live in
 * relation tables. Names and values are bound as parameters (see getParameters).
 */
class SQLQueryBuilder {
   private static final String RESULT = "result";
   private static final List<String> CHAIN = Arrays.asList("family", "die", "part");

   private final StringBuilder sql = new StringBuilder();
   private final List<String> parameters = new ArrayList<String>();

   /** All entities of a type. */
   SQLQueryBuilder(IDeviceDB.EntityType entityType) {
      String e = entityType.toString();
      sql.append("SELECT DISTINCT ").append(e).append(".name AS ").append(RESULT).append(" FROM ").append(e);
   }

   /** Entities of retrieveType related to the entity startName of startType. */
   SQLQueryBuilder(IDeviceDB.EntityType retrieveType, IDeviceDB.EntityType startType, String startName) {
      String r = retrieveType.toString();
      sql.append("SELECT DISTINCT ").append(r).append(".name AS ").append(RESULT).append(" FROM ").append(r)
         .append(chain(r, startType.toString())).append(" WHERE ").append(startType).append(".name = ?");
      parameters.add(startName);
   }

   /** Values of a property of one entity. */
   SQLQueryBuilder(IDeviceDB.EntityType entityType, String entity, String property) {
      this(entityType, Collections.singletonList(entity), property);
   }

   /** Values of a property of several entities. */
   SQLQueryBuilder(IDeviceDB.EntityType entityType, Collection<String> entities, String property) {
      String[] source = source(entityType, property);
      sql.append("SELECT DISTINCT ").append(source[0]).append(" AS ").append(RESULT).append(" FROM ")
         .append(entityType).append(source[1]).append(" WHERE ");
      in(entityType + ".name", entities);
   }

   /** All distinct values of a property. */
   SQLQueryBuilder(String property) {
      String table = SQLSchema.getTableNameForProperty(property, null);
      String column = SQLSchema.getColumnNameForProperty(property);
      String from = table;
      if ("compatible_part".equals(property)) {
         from = "part JOIN part_compatibility ON part_compatibility.compatible_part_id = part.id";
      }
      sql.append("SELECT DISTINCT ").append(table).append('.').append(column).append(" AS ").append(RESULT)
         .append(" FROM ").append(from);
   }

   /** Entities whose property compares with value. */
   SQLQueryBuilder(IDeviceDB.EntityType entityType, String property, IDeviceDB.Comparator comparator, String value) {
      String[] source = source(entityType, property);
      sql.append("SELECT DISTINCT ").append(entityType).append(".name AS ").append(RESULT).append(" FROM ")
         .append(entityType).append(source[1]).append(" WHERE ").append(source[0]).append(operator(comparator)).append('?');
      parameters.add(value);
   }

   /** Those of the given entities whose property compares with value. */
   SQLQueryBuilder(Collection<String> entities, IDeviceDB.EntityType entityType, String property,
                   IDeviceDB.Comparator comparator, String value) {
      this(entityType, property, comparator, value);
      sql.append(" AND ");
      in(entityType + ".name", entities);
   }

   String getSQL() {
      return sql.toString();
   }

   /** Values for the '?' placeholders of getSQL, in order. */
   List<String> getParameters() {
      return parameters;
   }

   String columnSelected() {
      return RESULT;
   }

   private void in(String column, Collection<String> values) {
      sql.append(column).append(" IN (");
      String sep = "";
      for (String v : values) {
         sql.append(sep).append('?');
         parameters.add(v);
         sep = ", ";
      }
      sql.append(')');
   }

   /**
    * The selected expression and the joins that reach it from the entity's table.
    */
   private static String[] source(IDeviceDB.EntityType entityType, String property) {
      String e = entityType.toString();
      String table = SQLSchema.getTableNameForProperty(property, entityType);
      String column = SQLSchema.getColumnNameForProperty(property);
      if ("trait".equals(table)) {
         String rel = e + "_trait";
         return new String[] { "trait.name", " JOIN " + rel + " ON " + rel + "." + e + "_id = " + e + ".id"
               + " JOIN trait ON trait.id = " + rel + ".trait_id" };
      }
      if ("family_alias".equals(table)) {
         return new String[] { "family_alias.alias", chain(e, "family")
               + " JOIN family_alias ON family_alias.family_id = family.id" };
      }
      if ("compatible_part".equals(property)) {
         return new String[] { "compatible.name", chain(e, "part")
               + " JOIN part_compatibility ON part_compatibility.part_id = part.id"
               + " JOIN part compatible ON compatible.id = part_compatibility.compatible_part_id" };
      }
      return new String[] { table + "." + column, chain(e, table) };
   }

   /**
    * Joins from table "from" down or up the entity chain to table "to". A table outside the chain
    * is joined as is, so an unknown property fails in SQL naming it.
    */
   private static String chain(String from, String to) {
      int i = CHAIN.indexOf(from);
      int j = CHAIN.indexOf(to);
      if (j < 0) {
         return " JOIN " + to;
      }
      StringBuilder joins = new StringBuilder();
      for (int k = i; k != j; k += (j > i ? 1 : -1)) {
         String a = CHAIN.get(k);
         String b = CHAIN.get(k + (j > i ? 1 : -1));
         String child = j > i ? b : a;
         String parent = j > i ? a : b;
         joins.append(" JOIN ").append(b).append(" ON ").append(child).append('.').append(parent)
              .append("_id = ").append(parent).append(".id");
      }
      return joins.toString();
   }

   private static String operator(IDeviceDB.Comparator comparator) {
      switch (comparator) {
         case LESS_THAN: return " < ";
         case GREATER_THAN: return " > ";
         case NOT_EQUAL_TO: return " <> ";
         default: return " = ";
      }
   }
}
