package com.torrazo.systemconsole.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Interface for all System Console plugin modules. Supports enable/disable of modules,
 * and the filtering of commands exported by the plugin.
 * <p>
 * Public APIs for plugins are implemented in the subclasses.
 */
@ISystemPlugin.Service(name = "plugin", isScriptable = true)
public interface ISystemPlugin
{
   /**
    * Name of the plugin.
    */
   String getName();

   /**
    * @return the enabled flag of the plugin. All plugins start enabled, and
    * may be disabled by the user.
    */
   boolean getEnabled();

   /**
    * Enable or disable the plugin. All plugins start enabled, and may be
    * disabled by the user.
    * @param enabled
    */
   void setEnabled(boolean enabled);

   /**
    * Return true if the plugin is installed and running.
    */
   boolean isInstalled();

   /**
    * Run at creation time.
    */
   void install(ISystemConsole root) throws Exception;

   /**
    * Run when the service no longer needs to be
    * referenced. Other plugins might have been already undeployed.
    */
   void uninstall(ISystemConsole root) throws Exception;

   /**
    * Add a listener for plugin state changes.
    */
   void addPluginListener(IPluginListener listener);

   /**
    * Remove a listener for plugin state changes.
    */
   void removePluginListener(IPluginListener listener);

   /**
    * Only ISystemPlugin objects can report command, so they get an annotation
    */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.METHOD)
   public @interface Command
   {
      // Raw additional names to register. Will appear in a namespace if given.
      // Raw names are easily conflicting, so very |ideally| only unnamespaced
      // and generally-unambiguous shortcuts are expected. Included for tcl
      // completeness. Expect its use to be rare.
      String name() default "";

      // Parameter descriptions
      String[] paramNames() default {};

      // Deprecation annotations
      boolean deprecated() default false;

      // Experimental / unstable
      boolean experimental() default false;

      // Command namespace - support <namespace> <command> form as well as
      // plain form.
      String namespace() default "";

      // Some plugins have a few standalone commands which should always
      // run on the root, rather than some sensible namespace. This
      // parameter allows those commands to register as plain commands on
      // the root
      boolean nodeless() default false;

      // Alternative behavior for namespaces: commands get registered directly
      // to the key object, like -node is every command, but doesn't show up
      // over remote connections because the system is serialized through
      // that key object, rather than through the java method
      // reflection.
      boolean autoOpen() default false;

      // Help, for completion and details
      String help() default "";

      /**
       * Example usage presented to the user alongside the help text.
       */
      String exampleUsage() default "";

      // Min number of parameters to call with (discounted from paramnames,
      // the binary head can have arbitrary parameters)
      int requiredParams() default Integer.MAX_VALUE;

      /**
       * When true the command takes any number of arguments, and per-parameter required flags and
       * types carry no meaning; see ICommand.isVarargs.
       */
      boolean varargs() default false;

      // If paramnames is too limiting, this allows a compact way to put additional help lines about parameters.
      // Every paramname not explained here will get some default text.
      // This text should be a fully formed line fragment, and will not
      // get any additional formatting.
      String[] paramHelps() default {};

      // Multithread safe commands should get annotated as such, its backwards
      // compatible and can reduce swing thread load
      boolean threadSafe() default false;

      // Flush hints for the command
      boolean flushBefore() default false;

      /**
       * A flush hint for after the command runs, paired with flushBefore; both default to false.
       */
      boolean flushAfter() default false;

      // By default, all commands will be run on both the local site as well as
      // remote server locations. Use this to flag it as 'local only'
      boolean remoteSafe() default true;
   }

   /**
    * Marks a command parameter as a dashed option
    */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.PARAMETER)
   public @interface Option
   {
      /**
       * The dash name reported for the parameter by IParameter.getDashName, which returns null
       * when there is none.
       */
      String option() default "";
   }

   /**
    * Registered with addPluginListener; told when the plugin is enabled or disabled, so the UI can
    * add or remove it.
    */
   public interface IPluginListener
   {
      /**
       * Called when a plugin is disabled and should be removed from the UI.
       */
      void pluginDisabled(ISystemPlugin plugin);

      /**
       * Called when a plugin is enabled and should be added to the UI.
       */
      void pluginEnabled(ISystemPlugin plugin);
   }

   /**
    * Tags systems plugins to show up transparently in the filesystem.
    */
   @Retention(RetentionPolicy.RUNTIME)
   @Target(ElementType.TYPE)
   public @interface Service
   {
      /**
       * The name the type is exposed under, such as "device", "deviceConn", "identify" or
       * "plugin".
       */
      String name();

      boolean isLegacy() default true;

      Class<?>[] secondaryInterfaces() default {};

      /**
       * Defaults to false; IDevice and ISystemPlugin set it to true.
       */
      boolean isScriptable() default false;
   }

}
