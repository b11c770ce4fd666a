package com.torrazo.infrastructure.devices;

/**
 * A device database that entities, relations and property values can be added to.
 */
public interface IWriteableDeviceDB extends IDeviceDB {
   public void addEntity(EntityType entityType, String entityName)
         throws DeviceDBException;

   public void setRelatedEntity(EntityType entityType, String entityName,
                                EntityType startEntity, String startEntityName)
         throws DeviceDBException;

   public void setPropertyValueForEntity(EntityType entityType, String entityName,
                                         String property, String value)
         throws DeviceDBException;
}
