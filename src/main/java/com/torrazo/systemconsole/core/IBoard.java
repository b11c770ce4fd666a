package com.torrazo.systemconsole.core;

import java.util.List;

/**
 * A board connected by {@link #getCableParts()} to:
 * <ul>
 * <li>{@link IDevice} via their {@link IDeviceConnection} instances, or
 * <li>{@link ISystemConsole} through their {@link ICableService} instances
 * </ul>
 */
public interface IBoard
   extends ISystemObject
{
   /**
    * Return the cable parts through which this board is connected.
    */
   public List<ICablePart> getCableParts();
}
