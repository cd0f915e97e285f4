// Stand-in for the host platform's API: a node of a data model read from a plain XSD on the classpath.
// Attributes of the namespace urn:mdm:model on xs:element declare a table (primaryKey="/id /code"), a foreign key
// (tableRef="/root/Table"), an association (association="/root/Table") and a Java bean class (javaClass).
package com.orchestranetworks.schema;

import com.orchestranetworks.service.OperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class SchemaNode
{
  private static final String MODEL_NAMESPACE = "urn:mdm:model";

  private final Element element;
  private final SchemaNode parent;
  private final SchemaNode table;
  private final Map<String, SchemaNode> nodesByPath;
  private final String pathInSchema;
  private final String pathInRecord;
  private final boolean terminalValueDescendant;
  private final boolean terminalValue;
  private final SchemaNode[] children;
  private final SchemaNode occurrenceRoot;

  // The root of the data model at pLocation: the first element of its schema
  public static SchemaNode read(SchemaLocation pLocation) throws OperationException
  {
    try (InputStream in = SchemaNode.class.getResourceAsStream(pLocation.getPathInModule()))
    {
      if (in == null)
      {
        throw OperationException.createError("No data model at " + pLocation.getPathInModule() + ".");
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Element schema = factory.newDocumentBuilder().parse(in).getDocumentElement();
      return new SchemaNode(elements(schema, "element").get(0), null, null, new HashMap<String, SchemaNode>());
    }
    catch (IOException | ParserConfigurationException | SAXException ex)
    {
      throw OperationException.createError("Cannot read data model " + pLocation.getPathInModule() + ": " + ex.getMessage(), ex);
    }
  }

  // A node of the dataset's tree when pTable is null, else of pTable's record tree, whose root has no parent
  private SchemaNode(Element pElement, SchemaNode pParent, SchemaNode pTable, Map<String, SchemaNode> pNodesByPath)
  {
    this.element = pElement;
    this.parent = pParent;
    this.table = pTable;
    this.nodesByPath = pNodesByPath;
    String name = pElement.getAttribute("name");
    this.pathInRecord = pTable == null ? null : pParent == null ? "" : pParent.pathInRecord + "/" + name;
    this.pathInSchema = pTable != null ? pTable.pathInSchema + pathInRecord
        : (pParent == null ? "" : pParent.pathInSchema) + "/" + name;
    this.terminalValueDescendant = pParent != null && (pParent.terminalValue || pParent.terminalValueDescendant);
    this.terminalValue = pParent != null && !terminalValueDescendant && !isAssociationNode()
        && (!isComplex() || getMaxOccurs() > 1);
    if (pParent != null || pTable == null)
    {
      pNodesByPath.put(pathInSchema, this);
    }
    List<SchemaNode> nodes = new ArrayList<SchemaNode>();
    if (!isTableNode())
    {
      for (Element type : elements(pElement, "complexType"))
      {
        for (Element sequence : elements(type, "sequence"))
        {
          for (Element child : elements(sequence, "element"))
          {
            nodes.add(new SchemaNode(child, this, pTable, pNodesByPath));
          }
        }
      }
    }
    this.children = nodes.toArray(new SchemaNode[0]);
    this.occurrenceRoot = isTableNode() ? new SchemaNode(pElement, null, this, pNodesByPath) : null;
  }

  private static List<Element> elements(Element pParent, String pLocalName)
  {
    List<Element> elements = new ArrayList<Element>();
    for (Node node = pParent.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node instanceof Element && pLocalName.equals(node.getLocalName()))
      {
        elements.add((Element) node);
      }
    }
    return elements;
  }

  private String modelAttribute(String pName)
  {
    return StringUtils.trimToNull(element.getAttributeNS(MODEL_NAMESPACE, pName));
  }

  public SchemaNode[] getNodeChildren()
  {
    return children;
  }

  public SchemaNode getParent()
  {
    return parent;
  }

  // The node at an absolute path of the data model
  public SchemaNode getNode(Path pPath)
  {
    // Unlike the platform, where a path may also be relative to the node it is called on, this
    // stub looks up only absolute paths in a map shared by the whole model, so "./name" gives null
    // and the receiving node makes no difference.
    return nodesByPath.get(pPath.format());
  }

  public Path getPathInSchema()
  {
    return Path.parse(pathInSchema);
  }

  // In the dataset for its tree's nodes, from the record's root for a record tree's
  public Path getPathInAdaptation()
  {
    return Path.parse(table == null ? pathInSchema : pathInRecord.isEmpty() ? "/" : pathInRecord);
  }

  public boolean isTableNode()
  {
    return table == null && modelAttribute("primaryKey") != null;
  }

  public boolean isTableOccurrenceNode()
  {
    return table != null;
  }

  // The table whose record tree holds this node
  public SchemaNode getTableNode()
  {
    return table;
  }

  public SchemaNode getTableOccurrenceRootNode()
  {
    return occurrenceRoot;
  }

  public SchemaNode[] getTablePrimaryKeyNodes()
  {
    String[] keys = StringUtils.split(modelAttribute("primaryKey"));
    SchemaNode[] keyNodes = new SchemaNode[keys.length];
    for (int i = 0; i < keys.length; i++)
    {
      keyNodes[i] = nodesByPath.get(pathInSchema + keys[i]);
    }
    return keyNodes;
  }

  public boolean isComplex()
  {
    return !elements(element, "complexType").isEmpty();
  }

  public int getMaxOccurs()
  {
    String maxOccurs = element.getAttribute("maxOccurs");
    if (maxOccurs.isEmpty())
    {
      return 1;
    }
    return "unbounded".equals(maxOccurs) ? Integer.MAX_VALUE : Integer.parseInt(maxOccurs);
  }

  public boolean isTerminalValue()
  {
    return terminalValue;
  }

  public boolean isTerminalValueDescendant()
  {
    return terminalValueDescendant;
  }

  public SchemaTypeName getXsTypeName()
  {
    return new SchemaTypeName(element.getAttribute("type"));
  }

  public boolean isAssociationNode()
  {
    return modelAttribute("association") != null;
  }

  public AssociationLink getAssociationLink()
  {
    return isAssociationNode() ? new AssociationLink(nodesByPath.get(modelAttribute("association"))) : null;
  }

  public TableReference getFacetOnTableReference()
  {
    String tablePath = modelAttribute("tableRef");
    return tablePath == null ? null : new TableReference(nodesByPath.get(tablePath));
  }

  public Class<?> getJavaBeanClass()
  {
    String className = modelAttribute("javaClass");
    try
    {
      return className == null ? null : Class.forName(className);
    }
    catch (ClassNotFoundException ex)
    {
      throw new IllegalStateException("No Java bean class " + className + " for " + pathInSchema, ex);
    }
  }
}
