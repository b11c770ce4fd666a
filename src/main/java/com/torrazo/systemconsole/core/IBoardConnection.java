package com.torrazo.systemconsole.core;

import java.util.List;

/**
 * A connection to a board, offering the channel services found on it.
 */
public interface IBoardConnection
{
   /**
    * @return the services of the given type on this connection
    */
   public <T> List<T> getChannels(Class<T> type);
}
