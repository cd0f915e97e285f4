// Stand-in for the host platform's API: the XML Schema type of a node, as written in the data model.
package com.orchestranetworks.schema;

public final class SchemaTypeName
{
  public static final SchemaTypeName XS_INT = new SchemaTypeName("xs:int");
  public static final SchemaTypeName XS_INTEGER = new SchemaTypeName("xs:integer");
  public static final SchemaTypeName XS_DECIMAL = new SchemaTypeName("xs:decimal");
  public static final SchemaTypeName XS_DATE = new SchemaTypeName("xs:date");
  public static final SchemaTypeName XS_DATETIME = new SchemaTypeName("xs:dateTime");
  public static final SchemaTypeName XS_BOOLEAN = new SchemaTypeName("xs:boolean");

  private final String name;

  SchemaTypeName(String pName)
  {
    this.name = pName;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
