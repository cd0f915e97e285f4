// Stand-in for the host platform's API: the table that a foreign key refers to.
package com.orchestranetworks.schema;

public final class TableReference
{
  private final SchemaNode tableNode;

  TableReference(SchemaNode pTableNode)
  {
    this.tableNode = pTableNode;
  }

  public SchemaNode getTableNode()
  {
    return tableNode;
  }

  // The dataset of the referred table when it is another one: the data models here refer within their dataset
  public String getContainerReference()
  {
    return null;
  }
}
