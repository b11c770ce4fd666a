package com.torrazo.systemconsole.core;

/**
 * State and API required by the SystemConsole integration layer. Initialized by a SystemConsoleProvider.
 */
public interface ISystemConsole
   extends ISystemExecutor
{
   /**
    * Log name used by implementations for system.debug messages.
    */
   public static final String LOG_NAME = "com.torrazo.debug.core";

   /**
    * Access the constructed virtual filesystem.
    */
   public ISystemFilesystem getVirtualFilesystem();

   /**
    * @return the board connections under the connections location
    */
   public java.util.Collection<IBoardConnection> getBoardConnections();

   /**
    * Start this implementation. If a failure occurs, implementations have the right to stop().
    *
    * @param classicMode if true, assume it's started via classic SystemConsole, so only launch the bare minimum
    * @throws Exception if the implementation failed to start
    */
   public void start(boolean classicMode)
      throws Exception;

   /**
    * End a debug model by closing header connections. May block for arbitrarily long waiting for
    * pending communication.
    *
    * May not throw. All failures would need to be delivered through side-channels. If failed in certain
    * ways, the model is arbitrarily broken, and should be shutdown by "garbage collection" plus destroying
    * the old model.
    */
   public void stop();
}
