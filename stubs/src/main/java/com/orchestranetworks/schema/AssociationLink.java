// Stand-in for the host platform's API: the table that an association node lists records of.
package com.orchestranetworks.schema;

public final class AssociationLink
{
  private final SchemaNode tableNode;

  AssociationLink(SchemaNode pTableNode)
  {
    this.tableNode = pTableNode;
  }

  public SchemaNode getTableNode()
  {
    return tableNode;
  }
}
