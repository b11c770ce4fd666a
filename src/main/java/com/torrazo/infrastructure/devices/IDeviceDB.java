package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.List;

/**
 * Query interface over the device database, with families, dies and parts as entities and named
 * properties attached to them.
 */
public interface IDeviceDB {
   public List<String> getEntities(EntityType entity)
         throws DeviceDBException;

   public List<String> getRelatedEntities(EntityType retrieveEntity,
                                          EntityType startEntity,
                                          String startEntityName)
         throws DeviceDBException;

   public List<String> getPropertyNames();

   /**
    * Get all distinct values for the specified property.
    */
   public List<String> getPropertyValues(String property)
         throws DeviceDBException;

   /**
    * Get the value of a property for a particular entity in the device
    * database.  For example, get the DSP count of Arria, get the user IO
    * count of a 5SGXEA7H1F35C1.
    *   
    * The entityName assumes a namespace.  For example, if the entity type is
    * family, the entityName must be a family: e.g. "Arria V", "Arria GX".
    * If the entity type is die, the entty name must be a die: e.g. "5AGT".
    * If the entity type is part, the entty name must be a part: e.g.
    *   "5AGTFC3F40I2".
    * 
    * @throws DeviceDBException 
    */
   public List<String> getPropertyValueForEntity(EntityType entity, 
                                                 String entityName,
                                                 String property)
         throws DeviceDBException;

   /**
    * Get the value of a property for a collection of entities of a particular
    * type in the device database.
    *  
    * For example, get a list of all DSP counts for family entities 
    * 'Arria GX', 'Stratix V'
    *   
    * The entityName assumes a namespace.  For example, if the entity type is
    * family, the entityName must be a family: e.g. "Arria V", "Arria GX".
    * If the entity type is die, the entty name must be a die: e.g. "5AGT".
    * If the entity type is part, the entty name must be a part: e.g.
    *   "5AGTFC3F40I2".
    * 
    * @throws DeviceDBException 
    */
   public List<String> getPropertyValuesForEntities(EntityType entity, 
                                                    Collection<String> entityNames,
                                                    String property)
         throws DeviceDBException;

   /**
    * Condition placed between property and value in getEntitiesWhere and filterEntities.
    */
   public enum Comparator {
      LESS_THAN,
      EQUAL_TO,
      GREATER_THAN,
      NOT_EQUAL_TO
   };

   /**
    * Each constant's string doubles as its SQL table name: SQLSchema.getTableNameForEntity and
    * WriteableDeviceDB use toString() directly. Changing the text changes which table is queried.
    */
   public enum EntityType {
      FAMILY("family"),
      DIE("die"),
      PART("part");

      private final String name;

      private EntityType(String name) {
         this.name = name;
      }

      /**
       * Overridden so the text is the lowercase table name; name() would give the uppercase
       * constant instead.
       */
      @Override
      public String toString() {
         return this.name;
      }
   };

   /**
    * Get a collection of entities of entityType for which propery satisfies the
    * whereClause like this:
    *    SELECT entityType.name WHERE property Comparator value
    * 
    * @return the list of the entity names data collected in the query; null if
    *         there is no data to collect.
    * 
    * @throws DeviceDBException 
    *       if the query could not be run, or the
    *            query did not return any data
    */
   public List<String> getEntitiesWhere(EntityType entityType, 
                                        String property, 
                                        Comparator condition, 
                                        String value)
                                        throws DeviceDBException;

   /**
    * Filter from a collection of entity names of a particular entityType only
    * those entities that meet the whereClause criteria.
    * 
    * @return the Array of the entity names that are found in both:
    *          1) the list argument to this function, and 
    *          2) the list obtained from a query:
    *               SELECT entityType.name WHERE property Comparator value
    * @throws DeviceDBException 
    */
   public List<String> filterEntities(Collection<String> unfilteredEntities,
                                      EntityType entityType,
                                      String property, 
                                      Comparator condition, 
                                      String value)
                                      throws DeviceDBException;

   /**
    * Installation is not an entity property; WriteableDeviceDB answers it from an in-memory list
    * rather than from the tables.
    */
   public boolean isInstalledFamily(String family);
   
   public List<List<String>> customQuery(String queryString)
         throws DeviceDBException;
}
