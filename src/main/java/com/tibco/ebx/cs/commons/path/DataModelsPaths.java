/*
 * Holds the parsed paths of the JavaBeans table: its absolute path in the schema, returned by
 * getPathInSchema, and the record-relative paths of its four fields, each parsed once.
 */
package com.tibco.ebx.cs.commons.path;

import com.orchestranetworks.schema.Path;

public final class DataModelsPaths
{
  public static final class _Root_JavaBeans
  {
    private static final Path _Root_JavaBeans = Path.parse("/root/JavaBeans");

    public static Path getPathInSchema()
    {
      return _Root_JavaBeans;
    }

    public static final Path _Module = Path.parse("./Module");
    public static final Path _Model = Path.parse("./Model");
    public static final Path _Folder = Path.parse("./Folder");
    public static final Path _Package = Path.parse("./Package");
  }
}
