package com.torrazo.systemconsole.core;

import java.util.List;

/**
 * A command which a user can run.
 * <p>
 * Implemented via {@link ISystemPlugin.Command} on methods in an ISystemPlugin.
 */
public interface ICommand
{
   /**
    * Return the service providing this command.
    */
   IService getService();

   /**
    * Return parameter descriptions.
    */
   List<IParameter> getParameters();

   /**
    * @return a non-null descriptive public name of the command
    */
   String getCommandName();

   /**
    * Return a key that uniquely identifies this command.
    */
   Class<?> getKey();

   /**
    * Invoke the command with the given arguments
    *
    * @param requestor the object requesting this invocation
    * @param args the command arguments
    * @return any return value
    * @throws Exception
    */
   Object invoke2(Object requestor, Object ... args) throws Exception;

   /**
    * Runs the command on the object the node holds for it, or nodeless when the node is null.
    */
   Object invoke(ISystemNode node, Object ... args) throws Exception;

   /**
    * Return true if the command accepts a variable number of parameters. Calling {@link IParameter#isRequired()}
    * or {@link IParameter#getType()} results in undefined behavior
    */
   boolean isVarargs();

   /**
    * Return the declared return type for this command
    */
   Class<?> getReturnType();

   /**
    * Return true if this command should not be used
    */
   boolean isDeprecated();

   /**
    * Returns true if this command should be marked as experimental.
    */
   boolean isExperimental();

   /**
    * Returns the namespace the command resides in. Default is empty string
    */
   String getNamespace();

   /**
    * Return true if commands in this namespace should not be associated with an ISystemNode
    */
   boolean isNodeless();

   /**
    * Return true if the command is registered with auto-open behavior.
    */
   boolean isAutoOpen();

   /**
    * Return true if the Command is thread safe <br>
    * A thread safe command can be run inside the system console event thread.
    * @return boolean
    */
   boolean isThreadSafe();

   /**
    * Return true if commands in this namespace should flush before executing.
    */
   boolean isFlushBefore();

   /**
    * Return true if commands in this namespace should flush after executing.
    */
   boolean isFlushAfter();

   /**
    * Return true if commands in this namespace can safely run remotely
    */
   boolean isRemoteSafe();

   /**
    * @return A help string for the command, suitable for directly presenting to the user.
    */
   String getHelp();

   /**
    * @return An example usage, suitable for directly presenting to the user.
    */
   String getHelpExample();

   /**
    * Description of some command parameter
    */
   public interface IParameter
   {
      /**
       * @return a non-null object for matching this parameter with the caller-provided arguments.
       * Suitable for readable display, but not necessarily for call into the method
       * (ie, may contain whitespace or the like)
       */
      String getName();

      /**
       * @return help describing this parameter, to the user
       */
      String getHelp();

      /**
       * @return the Java type the parameter is expected to be.
       * Set of acceptable types is umm. whatever the
       * java reflection to C++ variables to Tcl strings layer supports.
       */
      Class<?> getType();

      /**
       * @return true if the parameter is required (no effect for variable
       *         argument (see ICommand#isVarargs()) commands)
       */
      boolean isRequired();

      /**
       * @return the name of the dashed option for this parameter
       *         or null if there was none.
       */
      String getDashName();
   }
}
