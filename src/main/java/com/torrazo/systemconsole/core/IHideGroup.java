package com.torrazo.systemconsole.core;

/**
 * A group tag which causes all ISystemNodes beyond that tag not to be displayed.
 */
public interface IHideGroup
{

   /**
    * Returns a groupname. Any ISystemNode descendants of IHideGroup will not be returned to the user
    * (either via UI, scripting, or anything else.) Any nodes which are explicitly requested by users
    * (eg, they give the full path) will be returned to those users.
    *
    * This method should be fast -- it may be called frequently.
    */
   String getHideGroup();

}
