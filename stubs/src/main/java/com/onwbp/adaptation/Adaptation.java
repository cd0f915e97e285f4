// Stand-in for the host platform's API: a dataset, or a record of one of its tables, held in memory.
package com.onwbp.adaptation;

import com.orchestranetworks.schema.Path;
import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.schema.SchemaNode;
import com.orchestranetworks.service.OperationException;

import java.util.HashMap;
import java.util.Map;

public final class Adaptation
{
  private final SchemaLocation location;
  private final SchemaNode root;
  private final Map<String, AdaptationTable> tables = new HashMap<String, AdaptationTable>();
  private final AdaptationTable containerTable;
  final Map<String, Object> values = new HashMap<String, Object>();

  // A dataset on the data model at pLocation
  public Adaptation(SchemaLocation pLocation) throws OperationException
  {
    this.location = pLocation;
    this.root = SchemaNode.read(pLocation);
    this.containerTable = null;
  }

  // A record of pTable
  Adaptation(AdaptationTable pTable)
  {
    this.location = null;
    this.root = null;
    this.containerTable = pTable;
  }

  public SchemaLocation getSchemaLocation()
  {
    return location;
  }

  public String getModuleName()
  {
    return location.getModuleName();
  }

  public SchemaNode getSchemaNode()
  {
    return root;
  }

  public AdaptationTable getTable(final Path pPath)
  {
    return tables.computeIfAbsent(pPath.format(), path -> new AdaptationTable(root.getNode(pPath)));
  }

  public AdaptationTable getContainerTable()
  {
    return containerTable;
  }

  public Object get(Path pPath)
  {
    return values.get(pPath.format());
  }

  public String getString(Path pPath)
  {
    return (String) get(pPath);
  }
}
