// Stand-in for the host platform's API: a table of a dataset and its records, in memory.
package com.onwbp.adaptation;

import com.orchestranetworks.schema.Path;
import com.orchestranetworks.schema.SchemaNode;
import com.orchestranetworks.service.OperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class AdaptationTable
{
  private final SchemaNode tableNode;
  private final List<Adaptation> records = new ArrayList<Adaptation>();

  AdaptationTable(SchemaNode pTableNode)
  {
    this.tableNode = pTableNode;
  }

  public SchemaNode getTableNode()
  {
    return tableNode;
  }

  // Predicates of the form "./field = 'value' and ./other = 'value'"
  public List<Adaptation> selectOccurrences(String pPredicate)
  {
    List<Adaptation> result = new ArrayList<Adaptation>();
    for (Adaptation record : records)
    {
      boolean matches = true;
      // Unlike the platform, which evaluates full XPath predicates, this stub only splits on " and
      // " and treats each condition as equality between a field's String value and the quoted
      // text.
      for (String condition : pPredicate.split(" and "))
      {
        String[] sides = condition.split("=", 2);
        matches &= StringUtils.strip(sides[1].trim(), "'").equals(record.getString(Path.parse(sides[0].trim())));
      }
      if (matches)
      {
        result.add(record);
      }
    }
    return result;
  }

  // Creates a record with pValues when pRecord is null, else updates it; its primary key must be set and unique
  public Adaptation save(Adaptation pRecord, Map<String, Object> pValues) throws OperationException
  {
    String key = primaryKey(pValues);
    for (Adaptation record : records)
    {
      if (record != pRecord && key.equals(primaryKey(record.values)))
      {
        throw OperationException.createError("A record with primary key " + key + " already exists.");
      }
    }
    Adaptation record = pRecord;
    if (record == null)
    {
      record = new Adaptation(this);
      records.add(record);
    }
    record.values.putAll(pValues);
    return record;
  }

  private String primaryKey(Map<String, Object> pValues) throws OperationException
  {
    StringBuilder key = new StringBuilder();
    for (SchemaNode node : tableNode.getTablePrimaryKeyNodes())
    {
      Object value = pValues.get("." + node.getPathInAdaptation().format());
      if (value == null || value.toString().isEmpty())
      {
        throw OperationException.createError("The primary key field " + node.getPathInAdaptation().format() + " is missing.");
      }
      key.append(value).append('|');
    }
    return key.toString();
  }
}
