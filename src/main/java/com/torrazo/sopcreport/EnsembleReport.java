package com.torrazo.sopcreport;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;
import com.torrazo.version.AlteraVersion;

import java.util.List;

import smirnoff.Smirnoff;
import smirnoff.XMLAttributeName;
import smirnoff.XMLElementListType;
import smirnoff.XMLElementName;
import smirnoff.XMLItemDescription;

@XMLItemDescription("A collection of modules and connections")
public class EnsembleReport extends ElementReport
{  

  @XMLItemDescription( "Modules in this ensemble" )
  @XMLElementName( "module" )
  @XMLElementListType( ModuleReport.class )
  public List<ModuleReport> modules;

  @XMLItemDescription( "Connections in this ensemble" )
  @XMLElementName( "connection" )
  @XMLElementListType( ConnectionReport.class )
  public List<ConnectionReport> connections;

  @XMLItemDescription( "Modules and connections needed to reinstantiate this ensemble" )
  @XMLElementName( "plugin" )
  @XMLElementListType( PluginReport.class )
  public List<PluginReport> plugins;

  @XMLItemDescription( "The product version which generated this report" )
  @XMLElementName( "reportVersion" )
  public String reportVersion;

  @XMLItemDescription( "Unique ID permanently associated with this project." )
  @XMLElementName( "uniqueIdentifier" )
  public String uniqueIdentifier;

  @XMLItemDescription( "Unique ID associated with each set of generated HDL." )
  @XMLElementName( "buildIdentifier" )
  public String buildIdentifier;

  @XMLItemDescription( "Which kind of fabric" )
  @XMLAttributeName( "fabric" )
  public String fabric;    // TODO: consider storing setting portions of this report when you don't know the fabric yet.
  
  
  
  
  /**
   * NOTE, the name of this function cannot be "fromFile" because a filename String might be inferred as an xml
   * String if it were to start with something like <blah><something>
   */
  public static EnsembleReport create( String filePath )
  {
    AltNode node = null;
        try {
          // Any failure while reading or parsing leaves node null, so the caller sees only a null
          // return.
          node = AltNodeXML.xmlFromFileOrURL( filePath );  // TODO: this really needs to throw the error up the chain instead of swallowing it.
        } catch ( Throwable t ) { }
        if (node==null) return null;
        EnsembleReport er = Smirnoff.altNodeToStruct( node, EnsembleReport.class );
        // Must run after conversion so modules and connections can reach this report; plugins get
        // no back-link.
        er.doYourInternalPointers();  // just in case anybody ever wants the back-pointers
    return er;
  }
  
  
  
  /**
   * Same as create, but the argument is XML text rather than a path or URL.
   */
  public static EnsembleReport fromXml( String xml )
  {
    AltNode node = null;
    
    try { node = AltNodeXML.xmlFromString( xml ); } catch (Throwable t) { }
    
    if (node==null) return null;
    
    EnsembleReport er = Smirnoff.altNodeToStruct( node, EnsembleReport.class );
    
    er.doYourInternalPointers();  // just in case anybody ever wants the back-pointers
    
    return er;
  }



  public String toXml()
  {
    AltNode      node = Smirnoff.structToAltNode( this );
    final String alteraVersion = AlteraVersion.getAlteraVersion();
    final String disclaimer = "Format version " + alteraVersion + " (Future versions may contain additional information.)";
    // The disclaimer goes in at child position 0 and the date at position 1, so both come before
    // the serialized fields; the order of the two inserts keeps the date second.
    AltNode disclaimerA = new AltNode( null, disclaimer, 3 );
    node.addChild( disclaimerA, 0 ); // hopefully throw it at the top so it shows up right after the xml declaration.
    final String date = AltString.dateTime();
    AltNode dateA = new AltNode( null, date, 3 );
    node.addChild( dateA, 1 ); // right under that.
    return AltNodeXML.toXmlString( node );
  }
  

  
  
  public boolean write( String filePath )
  {
    final String xml = this.toXml();
    return AltFile.writeFile( filePath, xml );
  } 
  


  /**
   * Only modules and connections are linked; plugins are left as parsed.
   */
  void doYourInternalPointers() // sets all backlinks to the parent (this), recursively.
  {
    if (modules!=null)
      for (ModuleReport r: modules)
        r.doYourInternalPointers( this );
    if (connections!=null)
      for (ConnectionReport r: connections)
        r.doYourInternalPointers( this );
  }
  
  

  @Override
  public String toString()
  {
    // The output includes the current date and time, so two calls can return different text.
    return toXml();
  }
  
  
  
  public ModuleReport findModule( String theName )
  {
    // Exact, case-sensitive match; the first module with that name wins.
    if (modules == null || theName==null) return null;
    for ( ModuleReport r: modules )
      if (theName.equals( r.name )) return r;    
    return null;
  }
  


  public ConnectionPointReport findConnectionPoint( String theName )   // example: packets.master
  {
    if (theName==null) return null;
    // Exactly one dot is required: "packets.master" gives module "packets" and point "master"; "a"
    // or "a.b.c" gives null.
    String[] parts = theName.split("\\.");
    if (parts.length != 2) return null;
    String moduleName = parts[0];
    String connectionPointName = parts[1];
    
    ModuleReport mr = findModule( moduleName );
    if (mr == null) return null;
    
    return mr.findConnectionPoint( connectionPointName );
  }
  

  
  public String findParameterValue( String moduleName, String parameterName )
  {
    String result = null;
    ElementReport er = null;
    er = findModule(moduleName);
    // The name is tried as a module first, so a "module.point" lookup happens only when no module
    // has that exact name.
    if (er==null) er = findConnectionPoint( moduleName );
    if (er!=null)
      {
        ParameterReport pr = er.findParameter( parameterName );
        // Null when neither element nor parameter is found, or when the parameter has no value.
        if (pr!=null)
          result = pr.getValue();
      }
    return result;
  }
  

  
  /**
   * The list held by this report, not a copy; null when the XML had no such elements.
   */
  public List<ConnectionReport> getConnections()
  {
    return connections;
  }
  
  public List<ModuleReport> getModules()
  {
    return modules;
  }
  
  public List<PluginReport> getPlugins()
  {
    return plugins;
  }
  
  
  public boolean isSopcFabric()
  {
    // Case-sensitive; a null fabric gives false.
    return "SOPC".equals( fabric );
  }

}
