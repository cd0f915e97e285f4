// Stand-in for the host platform's API: a data model, by its module and its path in the module (on the classpath).
package com.orchestranetworks.schema;

public final class SchemaLocation
{
  private final String moduleName;
  private final String pathInModule;

  public SchemaLocation(String pModuleName, String pPathInModule)
  {
    this.moduleName = pModuleName;
    this.pathInModule = pPathInModule;
  }

  public String getModuleName()
  {
    return moduleName;
  }

  public String getPathInModule()
  {
    return pathInModule;
  }
}
