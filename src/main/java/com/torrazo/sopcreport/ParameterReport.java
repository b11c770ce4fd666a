/*
 * Holds one named parameter's type, value and status flags, annotated to map onto XML attribute
 * and elements, and read through plain getters. The package-private factory builds a derived,
 * hidden entry from any object.
 */
package com.torrazo.sopcreport;

import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;

import smirnoff.XMLAttributeName;
import smirnoff.XMLElementName;

public class ParameterReport
{
  @XMLAttributeName( "name"      ) public String  name;
  @XMLElementName(   "type"      ) public String  type;
  @XMLElementName(   "value"     ) public String  value;
  @XMLElementName(   "derived"   ) public boolean derived;
  @XMLElementName(   "enabled"   ) public boolean enabled;
  @XMLElementName(   "visible"   ) public boolean visible;
  @XMLElementName(   "valid"     ) public boolean valid;
  /**
   * Unlike the fields above, these two carry no XML annotation, and are exposed only through their
   * getters.
   */
  IParameterRequestSystemInfo.ESystemInfoType sysInfoType;
  String sysInfoArg;

  
  
  /**
   * Type comes from the runtime class, so an Integer 5 yields type "java.lang.Integer" and value
   * "5"; a null value fails at getClass with NullPointerException.
   */
  static ParameterReport create( String name, Object value )
  {
    ParameterReport pr = new ParameterReport();
    pr.name    = name;
    pr.type    = value.getClass().getName();
    pr.value   = value.toString();
    pr.derived = true;
    pr.enabled = true;
    pr.valid   = true;
    pr.visible = false;
    return pr;
  }


  
  public boolean isDerived()
  {
    return derived;
  }
  
  
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  
  
  public String getName()
  {
    return name;
  }



  public String getType()
  {
    return type;
  }
  

  
  public boolean isValid()
  {
    return valid;
  }



  public String getValue()
  {
    return value;
  }

  
  
  public boolean isVisible()
  {
    return visible;
  }



  public IParameterRequestSystemInfo.ESystemInfoType getSysInfoType()
  {
    return sysInfoType;
  }



  public String getSysInfoArg()
  {
    return sysInfoArg;
  }
  
  
  
}
