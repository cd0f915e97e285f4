package com.tibco.ebx.cs.commons.utils;

import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.schema.SchemaNode;

public final class SchemaUtils
{
  public static String getSchemaPathInModule(SchemaLocation pLocation)
  {
    return pLocation.getPathInModule();
  }

  // The table that holds the node: the node itself for a table node
  public static SchemaNode getTableNode(SchemaNode pNode)
  {
    // Checked first because a table node answers for itself rather than through getTableNode.
    if (pNode.isTableNode())
    {
      return pNode;
    }
    return pNode.getTableNode();
  }
}
