/*
 * Runs a two-step wizard on a dataset that writes Java source files: one bean class per table in
 * the dataset's data model, plus one for some complex nodes. The folder and package come from a
 * configuration record. setupObjectContext looks up that record by module and model, or registers
 * a new one, and the configuration step saves it. processEventOutcome then swaps the current step,
 * so setupDisplay renders the generation pane. Generation runs while that pane is written: it
 * walks the schema tree recursively, builds each class body as a string while collecting imports,
 * and writes it to disk through writeJavaFile, which needs the folder and packageName fields set
 * by setupObjectContext or validate.
 */
package com.tibco.ebx.cs.commons.ui.service;

import com.onwbp.adaptation.Adaptation;
import com.onwbp.adaptation.AdaptationTable;
import com.onwbp.adaptation.UnavailableContentError;
import com.orchestranetworks.instance.Repository;
import com.orchestranetworks.instance.ValueContextForInputValidation;
import com.orchestranetworks.schema.SchemaNode;
import com.orchestranetworks.schema.SchemaTypeName;
import com.orchestranetworks.service.OperationException;
import com.orchestranetworks.service.ProcedureResult;
import com.orchestranetworks.service.Session;
import com.orchestranetworks.ui.UICSSClasses;
import com.orchestranetworks.ui.selection.DatasetEntitySelection;
import com.orchestranetworks.userservice.ObjectKey;
import com.orchestranetworks.userservice.UserService;
import com.orchestranetworks.userservice.UserServiceDisplayConfigurator;
import com.orchestranetworks.userservice.UserServiceEvent;
import com.orchestranetworks.userservice.UserServiceEventContext;
import com.orchestranetworks.userservice.UserServiceEventOutcome;
import com.orchestranetworks.userservice.UserServiceObjectContextBuilder;
import com.orchestranetworks.userservice.UserServicePane;
import com.orchestranetworks.userservice.UserServicePaneContext;
import com.orchestranetworks.userservice.UserServicePaneWriter;
import com.orchestranetworks.userservice.UserServiceProcessEventOutcomeContext;
import com.orchestranetworks.userservice.UserServiceSetupDisplayContext;
import com.orchestranetworks.userservice.UserServiceSetupObjectContext;
import com.orchestranetworks.userservice.UserServiceValidateContext;
import com.tibco.ebx.cs.commons.path.DataModelsPaths._Root_JavaBeans;
import com.tibco.ebx.cs.commons.utils.RepositoryUtils;
import com.tibco.ebx.cs.commons.utils.SchemaUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * One instance of this user service keeps the current step, the folder and the package between
 * display and event calls.
 */
public class GenerateBeans implements UserService<DatasetEntitySelection>
{
  
  /**
   * Outcomes returned by step events; processEventOutcome consumes them as step changes instead of
   * passing them on to the platform.
   */
  private enum CustomOutcome implements UserServiceEventOutcome
  {
    ConfigurationStep, GenerationStep
  }

  /**
   * First step: shows the configuration form with Close and Next buttons.
   */
  private class ConfigurationStep implements WizardStep
  {
    public void setupDisplay(UserServiceSetupDisplayContext<DatasetEntitySelection> pContext,
        UserServiceDisplayConfigurator pConfigurator)
    {
      pConfigurator.setContent(new JavaBeansConfigurationPane());
      pConfigurator.setLeftButtons(pConfigurator.newCloseButton());
      // Next saves the configuration record first. On failure it returns null, so the wizard stays
      // on this step. On success it returns GenerationStep, which processEventOutcome maps to a
      // GenerateStep.
      pConfigurator.setRightButtons(pConfigurator.newNextButton(new UserServiceEvent()
      {
        @Override
        public UserServiceEventOutcome processEvent(UserServiceEventContext pEventContext)
        {
          ProcedureResult result = pEventContext.save(DATA_MODEL_JAVA_BEANS_KEY);
          if (result.hasFailed())
          {
            return null;
          }
          else
          {
            return CustomOutcome.GenerationStep;
          }
        }
      }));
    }
  }
  
  /**
   * Second step: shows the generation pane for the selected dataset, with only a Close button.
   */
  private class GenerateStep implements WizardStep
  {
    public void setupDisplay(UserServiceSetupDisplayContext<DatasetEntitySelection> pContext,
        UserServiceDisplayConfigurator pConfigurator)
    {
      // The pane gets the selected dataset, and generation itself runs when the platform asks this
      // pane to write itself.
      pConfigurator.setContent(new JavaBeansGenerationPane(pContext.getEntitySelection().getDataset()));
      pConfigurator.setLeftButtons(pConfigurator.newCloseButton());
    }
  }
  
  
  private class JavaBeansConfigurationPane implements UserServicePane
  {
    
    public JavaBeansConfigurationPane()
    {
    }

    @Override
    public void writePane(UserServicePaneContext pContext, UserServicePaneWriter pWriter)
    {
      // Binds the form to the record registered under DATA_MODEL_JAVA_BEANS_KEY in
      // setupObjectContext, so only folder and package are edited here; module and model are
      // filled by validate.
      pWriter.setCurrentObject(DATA_MODEL_JAVA_BEANS_KEY);
      pWriter.startTableFormRow();
      pWriter.addFormRow(_Root_JavaBeans._Folder);
      pWriter.addFormRow(_Root_JavaBeans._Package);
      pWriter.endTableFormRow();
    }

  }
  
  /**
   * Renders the generation run; each generated class adds one line to the output.
   */
  public class JavaBeansGenerationPane implements UserServicePane
  {

    private final Adaptation dataset;

    public JavaBeansGenerationPane(Adaptation pDataset)
    {
      this.dataset = pDataset;
    }

    public void writePane(UserServicePaneContext pContext, UserServicePaneWriter pWriter)
    {     
      // The wrapper div is opened before the try and closed in finally, so the markup stays
      // balanced even when generation stops midway.
      pWriter.add("<div class='" + UICSSClasses.CONTAINER_WITH_TEXT + "'>");
      try
      {         
        pWriter.add("<h3>Generate Java Beans for data model "
            + SchemaUtils.getSchemaPathInModule(dataset.getSchemaLocation()) + " from module "
            + dataset.getModuleName() + "</h3>");
        generateBeansForDataset(dataset, pWriter);        
      }
      catch (Exception ex)
      {
        // Any failure, including an OperationException from writeJavaFile, ends generation at that
        // point; classes already written stay on disk and the message is shown in red.
        ex.printStackTrace();
        pWriter.add("<span style='color:red'>Failed to execute service : " + ex.getMessage() + "</span>");
      }
      finally
      {
        pWriter.add("</div>");
      }
    }

  }  
  
  

  /**
   * Maps an XS type name string to the fully qualified class a generated bean must import. Only
   * xs:decimal is listed, since the other mapped types are in java.lang or covered by the
   * java.util.* import every generated class gets.
   */
  private static final Map<String, String> IMPORT_MAP = new HashMap<String, String>();
  
  /**
   * Delegates to RepositoryUtils to get or create the data models dataset that setupObjectContext
   * later reads the configuration table from.
   */
  public static void initRepository(Repository pRepository, Session pSession, String pModuleName)
      throws OperationException
  {
    RepositoryUtils.getOrCreateDataModelsDataset(pRepository, pSession);
  }
  
  
  static {
    IMPORT_MAP.put(SchemaTypeName.XS_DECIMAL.toString(), "java.math.BigDecimal");
  }
  
  /**
   * Key under which the configuration record is registered, edited, saved and validated by the
   * panes and steps.
   */
  private static final ObjectKey DATA_MODEL_JAVA_BEANS_KEY = ObjectKey.forName("DATA_MODEL_JAVA_BEANS");
  /**
   * Maps XS type name strings to the simple Java type used in generated declarations;
   * getJavaTypeForNode turns any type absent here into String.
   */
  private static final Map<String, String> TYPES_MAP = new HashMap<String, String>();
  
    
  static {
    TYPES_MAP.put(SchemaTypeName.XS_INTEGER.toString(), "Integer");
    TYPES_MAP.put(SchemaTypeName.XS_INT.toString(), "Integer");
    TYPES_MAP.put(SchemaTypeName.XS_DATE.toString(), "Date");
    TYPES_MAP.put(SchemaTypeName.XS_DATETIME.toString(), "Date");
    TYPES_MAP.put(SchemaTypeName.XS_BOOLEAN.toString(), "Boolean");
    TYPES_MAP.put(SchemaTypeName.XS_DECIMAL.toString(), "BigDecimal");
  }
  
  /**
   * Current wizard step; processEventOutcome replaces it and setupDisplay delegates to it.
   */
  private WizardStep step;
  /**
   * Output root folder and package of the generated files; null until setupObjectContext finds an
   * existing record or validate reads the form values.
   */
  private String folder;
  private String packageName;

  public GenerateBeans()
  {
    // Every run starts on the configuration step.
    this.step = new ConfigurationStep();
  }


  /**
   * Emits accessors for the children of pNode, recursing through plain groups. An association
   * child gets getters from generateAssociationGetter. A terminal child, or a terminal-value
   * descendant that is a multi-occurrence complex node or a leaf, gets a getter and a setter.
   * Anything else is descended into.
   */
  private String generateAccessersForFieldsBelow(SchemaNode pNode, Set<String> pExtraImports)
  {
    StringBuilder str = new StringBuilder();
    for (SchemaNode node : pNode.getNodeChildren())
    {
      
      if (node.isAssociationNode())
      {
        str.append(generateAssociationGetter(node, pExtraImports));
      }
      else if (node.isTerminalValue() || (node.isTerminalValueDescendant() && (node.isComplex() && node.getMaxOccurs() > 1 || node.getNodeChildren().length == 0)))
      {
        str.append(generateGetterForField(node, pExtraImports));
        str.append(generateSetterForField(node, pExtraImports));
      }
      else
      {
        str.append(generateAccessersForFieldsBelow(node, pExtraImports));
      }
    }
    return str.toString();
  }

  /**
   * Generates two getters for an association, both named get plus the capitalised last path step.
   * Both return an empty list when the bean has no backing record, and otherwise wrap each
   * associated record in the target table's bean class. The second overload passes a predicate
   * string on to AdaptationUtils.
   */
  private String generateAssociationGetter(SchemaNode pNode, Set<String> pExtraImports)
  {
    StringBuilder str = new StringBuilder();
    
    String pathLastStep = pNode.getPathInSchema().getLastStep().format();
    // Example: an association whose last step is orders yields getOrders() and getOrders(String
    // pPredicate).
    String getterName = "get"+pathLastStep.substring(0,1).toUpperCase() + pathLastStep.substring(1);
    
    str.append("\n\tpublic List<"+getJavaClassName(pNode.getAssociationLink().getTableNode())+"> "+getterName+"() throws OperationException{\n");
    str.append("\t\tArrayList<"+getJavaClassName(pNode.getAssociationLink().getTableNode())+"> list = new ArrayList<>();\n");
    str.append("\t\tif (this.ebxCsAdaptation == null)\n");
    str.append("\t\t{\n");
    str.append("\t\t\t\treturn list;\n");
    str.append("\t\t}\n");
    // The path is emitted with a leading dot before the formatted path in the record, making it
    // relative to the record the generated code reads from.
    str.append("\t\tfor(Adaptation record : AdaptationUtils.getAssociatedRecords(ebxCsAdaptation,Path.parse(\"."+pNode.getPathInAdaptation().format()+"\"))){\n");
    str.append("\t\t\tlist.add(new "+getJavaClassName(pNode.getAssociationLink().getTableNode())+"(record));\n");
    str.append("\t\t}\n");
    str.append("\t\treturn list;\n");
    str.append("\t}\n");
    
    str.append("\n\tpublic List<"+getJavaClassName(pNode.getAssociationLink().getTableNode())+"> "+getterName+"(String pPredicate) throws OperationException{\n");
    str.append("\t\tArrayList<"+getJavaClassName(pNode.getAssociationLink().getTableNode())+"> list = new ArrayList<>();\n");
    str.append("\t\tif (this.ebxCsAdaptation == null)\n");
    str.append("\t\t{\n");
    str.append("\t\t\t\treturn list;\n");
    str.append("\t\t}\n");
    str.append("\t\tfor(Adaptation record : AdaptationUtils.getAssociatedRecords(ebxCsAdaptation,Path.parse(\"."+pNode.getPathInAdaptation().format()+"\"),pPredicate)){\n"); 
    str.append("\t\t\tlist.add(new "+getJavaClassName(pNode.getAssociationLink().getTableNode())+"(record));\n");
    str.append("\t\t}\n");
    str.append("\t\treturn list;\n");
    str.append("\t}\n");
    
    return str.toString();
  }
  

  /**
   * Emits field declarations for the children of pNode and, as a side effect, writes separate bean
   * files for some complex nodes. Associations get no field, because their getters query records
   * on each call. A terminal child is declared, and a complex terminal first gets its own class. A
   * non-terminal child below a terminal value is declared too. If it is complex with maxOccurs
   * above 1, it gets its own class and is not descended; otherwise the walk continues into it.
   */
  private String generateAttributesForFieldsBelow(SchemaNode pNode, Set<String> pExtraImports, UserServicePaneWriter pWriter) throws OperationException
  {
    StringBuilder str = new StringBuilder();
    for (SchemaNode node : pNode.getNodeChildren())
    {
      if (node.isAssociationNode())
      {
        continue;
      }
      else if (node.isTerminalValue())
      {
        if(node.isComplex()){
          // This call recurses back into this method with a fresh import set, so nested complex
          // types get their own files before the enclosing class is finished.
          generateBeanForComplesType(node, pWriter);
        }
        str.append(getAttributeDeclarationForNode(node, pExtraImports));
      }
      else
      {
        if (node.isTerminalValueDescendant())
        {
          str.append(getAttributeDeclarationForNode(node, pExtraImports));
          if(node.isComplex() && node.getMaxOccurs() > 1 ){
            generateBeanForComplesType(node, pWriter);
            continue;
          }
        } 
        str.append(generateAttributesForFieldsBelow(node, pExtraImports, pWriter));
      }

    } 
    return str.toString();
  }
  
  /**
   * Builds a plain class for a complex node, holding fields, a no-argument constructor and
   * accessors, then writes it. The class name comes from getJavaClassName, so it carries the
   * owning table's name.
   */
  private void generateBeanForComplesType(SchemaNode pNode, UserServicePaneWriter pWriter) throws OperationException{
    StringBuilder str = new StringBuilder();
    str.append("\npublic class "+getJavaClassName(pNode)+" {\n\n");
    Set<String> extraImports = new HashSet<String>();
    
    // The body is built before the header because extraImports is only filled while the field
    // declarations are generated.
    str.append(generateAttributesForFieldsBelow(pNode, extraImports, pWriter));
    str.append(generateConstrutorsForComplexType(pNode));
    str.append(generateAccessersForFieldsBelow(pNode,extraImports));
    
    str.append("}");
    
    //imports
    
    StringBuilder classContent = new StringBuilder();
    classContent.append("package "+packageName+";\n\n");
    classContent.append("import java.util.*;\n");
    for(String extraImport : extraImports){
      classContent.append("import "+extraImport+";\n");
    }
    classContent.append(str);
    pWriter.add("<br />Generate Java Bean for complex type " + pNode.getPathInSchema().format() + " : "+packageName+".<b>"+getJavaClassName(pNode)+"</b>");
    boolean fileOverwritten = writeJavaFile(getJavaClassName(pNode),classContent.toString());
    if(fileOverwritten){
      pWriter.add(" (Replaced)");
    }
    // Compares the generated class with the Java bean class declared on the node in the data
    // model. None declared is reported in red and a different one in orange; the file is written
    // either way.
    if(pNode.getJavaBeanClass() == null){
      pWriter.add(" <span style='color:red'>Java Bean must be set on data model.</span>");
    }else {
      if(!(packageName+"."+getJavaClassName(pNode)).equals(pNode.getJavaBeanClass().getName())){
        pWriter.add(" <span style='color:orange'>Java Bean set on data model is different.</span>");
      }
    }
  }
  
  
  /**
   * Builds and writes the bean for one table, with members in this order: backing record field,
   * static getList, fields, three constructors, accessors, primary key getter, save and delete.
   * extraImports is filled while the fields are generated, so the import block is prefixed
   * afterwards.
   */
  private void generateBeanForTable(SchemaNode pTableNode, UserServicePaneWriter pWriter) throws OperationException
  {
    StringBuilder str = new StringBuilder();
    str.append("\npublic class "+getJavaClassName(pTableNode)+" {\n\n");
    // The generated ebxCsAdaptation field stays null for a bean built without a record; the
    // generated association getters, save and delete all test it.
    str.append("\tprivate Adaptation ebxCsAdaptation;\n");
    Set<String> extraImports = new HashSet<String>();
    
    str.append(generateListGetter(pTableNode));
    str.append(generateAttributesForFieldsBelow(pTableNode.getTableOccurrenceRootNode(), extraImports, pWriter));
    str.append(generateConstrutorsForTable(pTableNode, extraImports));
    str.append(generateAccessersForFieldsBelow(pTableNode.getTableOccurrenceRootNode(), extraImports));
    str.append(generateRecordPrimaryKeyGetter(pTableNode.getTablePrimaryKeyNodes()));
    str.append(generateSaveMethodsForTable(pTableNode));
    str.append(generateDeleteMethodsForTable());
    
    str.append("}");
    
    //imports
    
    StringBuilder classContent = new StringBuilder();
    classContent.append("package "+packageName+";\n\n");
    classContent.append("import java.util.*;\n");
    // These wildcard imports cover types the generated members use, such as Adaptation, Path,
    // ProcedureContext, AdaptationUtils and SchemaUtils.
    classContent.append("import com.onwbp.adaptation.*;\n");
    classContent.append("import com.orchestranetworks.schema.*;\n");
    classContent.append("import com.orchestranetworks.service.*;\n");
    classContent.append("import com.orchestranetworks.instance.*;\n");
    classContent.append("import com.tibco.ebx.cs.commons.utils.*;\n");
    
    for(String extraImport : extraImports){
      classContent.append("import "+extraImport+";\n");
    }
    classContent.append(str);
    pWriter.add("<br />Generate Java Bean for table " + pTableNode.getPathInSchema().format() + " : "+packageName+".<b>"+getJavaClassName(pTableNode)+"</b>");
    boolean fileOverwritten = writeJavaFile(getJavaClassName(pTableNode),classContent.toString());
    if(fileOverwritten){
      pWriter.add(" (Replaced)");
    }
    
  }

  /**
   * Walks the schema depth first and generates one bean per table node. It does not descend into a
   * table's own nodes, whose fields generateBeanForTable handles.
   */
  private void generateBeansForAllTableBelow(SchemaNode pNode, UserServicePaneWriter pWriter)
      throws OperationException
  {
    for (SchemaNode node : pNode.getNodeChildren())
    {
      if (node.isTableNode())
      {
        generateBeanForTable(node,pWriter);
      }
      else
      {
        generateBeansForAllTableBelow(node, pWriter);
      }
    }
  }

  private void generateBeansForDataset(Adaptation pDataset, UserServicePaneWriter pWriter)
      throws UnavailableContentError, OperationException
  {
    // Generation starts at the dataset's schema root.
    generateBeansForAllTableBelow(pDataset.getSchemaNode(), pWriter);
  }
  
  /**
   * Complex-type beans get only a no-argument constructor; their values are filled through
   * setters.
   */
  private String generateConstrutorsForComplexType(SchemaNode pNode)
  {
    StringBuilder str = new StringBuilder();
    
    str.append("\n\tpublic "+getJavaClassName(pNode)+"(){\n");    
    str.append("\t}\n");
    
    return str.toString();
  }
  
  /**
   * Generates three constructors. The empty one leaves the backing record null. The record one
   * copies every field and returns early, leaving fields unset, when the record is null. The
   * value-context one reads every field and also looks up the backing record through
   * AdaptationUtils.
   */
  private String generateConstrutorsForTable(SchemaNode pTableNode, Set<String> pExtraImports)
  {
    StringBuilder str = new StringBuilder();
    
    str.append("\n\tpublic "+getJavaClassName(pTableNode)+"(){\n");    
    str.append("\t}");
    
    str.append("\n\n\tpublic "+getJavaClassName(pTableNode)+"(Adaptation pRecord){\n");
    str.append("\t\tif (pRecord == null){\n");
    str.append("\t\t\treturn;\n");
    str.append("\t\t}\n");
    str.append("\t\tthis.ebxCsAdaptation = pRecord;\n");
    str.append(getValuesFromAdaptationForFieldsBelow(pTableNode.getTableOccurrenceRootNode(), pExtraImports));
    str.append("\t}\n");
    
    str.append("\n\n\tpublic "+getJavaClassName(pTableNode)+"(ValueContext pContext){\n");
    // The generated code computes the path to the record root once, so each field path can be
    // appended to it whichever node the value context points at.
    str.append("\t\tPath pathToRecordRoot = SchemaUtils.getPathToRecordRoot(pContext.getNode());\n");
    str.append("\t\tthis.ebxCsAdaptation = AdaptationUtils.getRecordForValueContext(pContext);\n");
    str.append(getValuesFromValueContextForFieldsBelow(pTableNode.getTableOccurrenceRootNode(), pExtraImports));
    str.append("\t}\n");
    
    return str.toString();
  }
  
  /**
   * The generated delete removes the backing record through the procedure context, and does
   * nothing for a bean that was never loaded or saved.
   */
  private String generateDeleteMethodsForTable(){
    StringBuilder str = new StringBuilder();
    
    str.append("\n\tpublic void delete(ProcedureContext pContext) throws ConstraintViolationException, OperationException{\n");
    str.append("\t\tif(ebxCsAdaptation != null){\n");
    str.append("\t\t\tpContext.doDelete(ebxCsAdaptation.getAdaptationName(), true);\n");
    str.append("\t\t}\n");
    str.append("\t}\n");
    return str.toString();
  }

  private String generateGetterForField(SchemaNode pNode, Set<String> pExtraImports)
  {
    StringBuilder str = new StringBuilder();
    String attributeName = getAttributeNameForNode(pNode);
    // Example: attribute address_city gives getAddress_city(), returning the type from
    // getJavaTypeForNode.
    String functionName = "get" + attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1);
    str.append("\n\tpublic " + getJavaTypeForNode(pNode) + " " + functionName + "(){\n");
    str.append("\t\treturn this." + attributeName + ";\n");
    str.append("\t}\n");
    return str.toString();

  }

  
  
  /**
   * Generated static helper that wraps each record of the list in a new bean, keeping the list
   * order.
   */
  private String generateListGetter(SchemaNode pNode)
  {
    StringBuilder str = new StringBuilder();

    str.append("\n\tpublic static List<"+getJavaClassName(pNode)+"> getList(final List<Adaptation> pRecords){\n");
    str.append("\t\tList<"+getJavaClassName(pNode)+"> list = new ArrayList<>();\n");
    str.append("\t\tfor (Adaptation record : pRecords){\n");
    str.append("\t\t\tlist.add(new "+getJavaClassName(pNode)+"(record));\n");
    str.append("\t\t}\n");
    str.append("\t\treturn list;\n");
    str.append("\t}\n\n");
    return str.toString();
  }
  
  /**
   * Generates getRecordPrimaryKey, which joins key field values with | and parses the result. A
   * key field that references a table contributes that bean's own formatted key. Example with keys
   * id and parent, where parent is a reference:
   * PrimaryKey.parseString(""+this.id+"|"+this.parent.getRecordPrimaryKey().format()).
   */
  private String generateRecordPrimaryKeyGetter(SchemaNode[] pKeyNodes)
  {
    StringBuilder str = new StringBuilder();
    
    str.append("\n\tpublic PrimaryKey getRecordPrimaryKey(){\n");
    str.append("\t\treturn PrimaryKey.parseString(\"\"+");
    for(SchemaNode keyNode : pKeyNodes){
      if(keyNode.getFacetOnTableReference() != null){
        str.append("this."+getAttributeNameForNode(keyNode)+".getRecordPrimaryKey().format()+\"|\"+");
      }else{
        str.append("this."+getAttributeNameForNode(keyNode)+"+\"|\"+");
      }
    }
    // Removes the five characters +"|"+ left after the last key field, so no separator trails the
    // expression.
    str.delete(str.length()-5,str.length());
    str.append(");\n");
    str.append("\t}\n");
    return str.toString();
  }
  
  /**
   * The generated save creates a new record when the bean has no backing record and keeps it as
   * the backing record; otherwise it modifies the existing one. Field values are copied into the
   * update context between those two branches.
   */
  private String generateSaveMethodsForTable(SchemaNode pTableNode)
  {
    StringBuilder str = new StringBuilder();
    
    str.append("\n\tpublic void save(ProcedureContext pContext, Adaptation pDataset) throws ConstraintViolationException, OperationException {\n");
    // The table path is fixed at generation time, so pDataset must contain a table at that path.
    str.append("\t\tAdaptationTable table = pDataset.getTable(Path.parse(\""+pTableNode.getPathInAdaptation().format()+"\"));\n");
    str.append("\t\tValueContextForUpdate vcfu = null;\n");
    str.append("\t\tif(this.ebxCsAdaptation == null){;\n");
    str.append("\t\t\tvcfu = pContext.getContextForNewOccurrence(table);\n");
    str.append("\t\t}else{\n");
    str.append("\t\t\tvcfu = pContext.getContext(this.ebxCsAdaptation.getAdaptationName());\n");
    str.append("\t\t}\n\n");
    
    str.append(setValuesForFieldsBelow(pTableNode.getTableOccurrenceRootNode()));
    str.append("\n\t\tif(this.ebxCsAdaptation == null){;\n");
    str.append("\t\t\tthis.ebxCsAdaptation = pContext.doCreateOccurrence(vcfu,table);\n");
    str.append("\t\t}else{\n");
    str.append("\t\t\tpContext.doModifyContent(ebxCsAdaptation,vcfu);\n");
    str.append("\t\t}\n");
    str.append("\t}\n");
    
    return str.toString();
  }

  private String generateSetterForField(SchemaNode node, Set<String> extraImports)
  {
    StringBuilder str = new StringBuilder();
    String attributeName = getAttributeNameForNode(node);
    // The setter name is built the same way as the getter's and takes the same type.
    String functionName = "set" + attributeName.substring(0, 1).toUpperCase() + attributeName.substring(1);
    str.append("\n\tpublic void " + functionName + "(" + getJavaTypeForNode(node) + " " + attributeName + "){\n");
    str.append("\t\tthis." + attributeName + " = " + attributeName + ";\n");
    str.append("\t}\n");
    return str.toString();
  }

  /**
   * Returns the field declaration line and, as a side effect, adds the import that the node's XS
   * type needs. Example: an xs:decimal node adds java.math.BigDecimal, while an xs:date node adds
   * nothing. The check uses the node's own XS type even when getJavaTypeForNode picks a bean or
   * List type.
   */
  private String getAttributeDeclarationForNode(SchemaNode pNode, Set<String> extraImports)
  {
    if(IMPORT_MAP.get(pNode.getXsTypeName().toString()) != null){
      extraImports.add(IMPORT_MAP.get(pNode.getXsTypeName().toString()));
    }
    return "\tprivate " + getJavaTypeForNode(pNode) + " " + getAttributeNameForNode(pNode) + ";\n";
  }

  private String getAttributeNameForNode(SchemaNode pNode)
  {
    String pathLastStep = pNode.getPathInSchema().getLastStep().format();
    // The field name starts from the last path step with its first letter lower-cased; ancestor
    // steps are then prefixed with underscores.
    String name = pathLastStep.substring(0, 1).toLowerCase() + pathLastStep.substring(1);

    // Prefix with ancestor steps up to the enclosing terminal or multi-occurrence complex node
    SchemaNode node = pNode.getParent();
    // The loop stops at an ancestor with no parent, or right after adding a terminal-value
    // ancestor or a multi-occurrence complex ancestor. Example: city under the terminal complex
    // node Address becomes address_city, and the walk stops at Address.
    while (node.getParent() != null)
    {
      pathLastStep = node.getPathInSchema().getLastStep().format();
      name = pathLastStep.substring(0, 1).toLowerCase() + pathLastStep.substring(1) + "_" + name;
      if (node.isTerminalValue() || (node.isComplex() && node.getMaxOccurs() > 1))
      {
        break;
      }
      else
      {
        node = node.getParent();
      }
    }
    return name;
  }

  /**
   * The name starts with the owning table's last path step, capitalised. A table occurrence node
   * also appends its path in the record, with slashes turned into underscores. Example: in table
   * customer, the occurrence node at /address gives Customer_address, while the table itself gives
   * Customer.
   */
  private String getJavaClassName(SchemaNode pNode)
  {
    SchemaNode tableNode = SchemaUtils.getTableNode(pNode);
    String pathLastStep = tableNode.getPathInSchema().getLastStep().format();
    String javaClassName = pathLastStep.substring(0, 1).toUpperCase() + pathLastStep.substring(1);
    
    if(pNode.isTableOccurrenceNode()){
      javaClassName += pNode.getPathInAdaptation().format().replaceAll("/", "_");
    }
    return javaClassName;
  }
  
  /**
   * Picks the declared Java type. Complex nodes use their bean class, and table references within
   * the same container use the target table's bean. Other nodes go through TYPES_MAP, falling back
   * to String. A maxOccurs above 1 wraps the type, so a multi-valued xs:date gives List<Date> and
   * a single xs:string gives String.
   */
  private String getJavaTypeForNode(SchemaNode pNode)
  {
    String type = "";
    if(pNode.getMaxOccurs() > 1){
      type = "List<";
    }
    
    if(pNode.isComplex()){
      type += getJavaClassName(pNode);
    }
    else if(pNode.getFacetOnTableReference() != null && pNode.getFacetOnTableReference().getContainerReference() == null){
      type += getJavaClassName(pNode.getFacetOnTableReference().getTableNode());
    }
    else if (TYPES_MAP.get(pNode.getXsTypeName().toString()) == null)
    {
      type += "String";
    }
    else
    {
      type += TYPES_MAP.get(pNode.getXsTypeName().toString());
    }

    if(pNode.getMaxOccurs() > 1){
      type += ">";
    }
    return type;
  }

  
  /**
   * Generates constructor lines that fill fields from pRecord. A same-container reference becomes
   * a bean built from the linked record, or a list through getList when multi-valued. Other values
   * are cast from pRecord.get to the declared type. The nodes selected match
   * setValuesForFieldsBelow, so loading and saving cover the same fields.
   */
  private String getValuesFromAdaptationForFieldsBelow(SchemaNode pNode, Set<String> extraImports)
  {
    StringBuilder str = new StringBuilder();
    for (SchemaNode node : pNode.getNodeChildren())
    {
      if (node.isAssociationNode())
      {
        continue;
      }

      else if (node.isTerminalValue() || (node.isTerminalValueDescendant() && (!node.isComplex() || node.getMaxOccurs() > 1)))
      {
        
        str.append("\t\tthis."+getAttributeNameForNode(node)+" = ");
        if(node.getFacetOnTableReference() != null && node.getFacetOnTableReference().getContainerReference() == null){
          if( node.getMaxOccurs() <= 1){                    
            
            // The reference node is looked up from the record's own schema at run time, so the
            // linked record is resolved through its table reference facet.
            str.append("new "+getJavaClassName(node.getFacetOnTableReference().getTableNode())+"(pRecord.getSchemaNode().getNode(Path.parse(\"."+node.getPathInAdaptation().format()+"\")).getFacetOnTableReference().getLinkedRecord(pRecord));\n");
          }else{
            str.append(getJavaClassName(node.getFacetOnTableReference().getTableNode())+".getList(pRecord.getSchemaNode().getNode(Path.parse(\"."+node.getPathInAdaptation().format()+"\")).getFacetOnTableReference().getLinkedRecords(pRecord));\n");
          }
        }else{
          str.append("("+getJavaTypeForNode(node)+") pRecord.get(Path.parse(\""+node.getPathInAdaptation().format()+"\"));\n");
        }
        
      }
      else
      {
        str.append(getValuesFromAdaptationForFieldsBelow(node, extraImports));
      }
    }
    return str.toString();
  }
  
  /**
   * Mirrors the record variant but reads from a value context. Each path is appended to
   * pathToRecordRoot, which the generated constructor declares before these lines.
   */
  private String getValuesFromValueContextForFieldsBelow(SchemaNode pNode, Set<String> extraImports)
  {
    StringBuilder str = new StringBuilder();
    for (SchemaNode node : pNode.getNodeChildren())
    {
      if (node.isAssociationNode())
      {
        continue;
      }

      else if (node.isTerminalValue() || (node.isTerminalValueDescendant() && (!node.isComplex() || node.getMaxOccurs() > 1)))
      {
        str.append("\t\tthis."+getAttributeNameForNode(node)+" = ");
        if(node.getFacetOnTableReference() != null && node.getFacetOnTableReference().getContainerReference() == null){
          if( node.getMaxOccurs() <= 1){                    
            str.append("new "+getJavaClassName(node.getFacetOnTableReference().getTableNode())+"(pContext.getNode(pathToRecordRoot.add(Path.parse(\"."+node.getPathInAdaptation().format()+"\"))).getFacetOnTableReference().getLinkedRecord(pContext));\n");
          }else{
            str.append(getJavaClassName(node.getFacetOnTableReference().getTableNode())+".getList(pContext.getNode(pathToRecordRoot.add(Path.parse(\"."+node.getPathInAdaptation().format()+"\"))).getFacetOnTableReference().getLinkedRecords(pContext));\n");
          }
        }else{
          str.append("("+getJavaTypeForNode(node)+") pContext.getValue(pathToRecordRoot.add(Path.parse(\""+node.getPathInAdaptation().format()+"\")));\n");
        }
        
      }
      else
      {
        str.append(getValuesFromValueContextForFieldsBelow(node, extraImports));
      }
    }
    return str.toString();
  }


  /**
   * A CustomOutcome replaces the current step and returns null, so the service stays open and the
   * next display goes through the new step. Any other outcome is returned unchanged for the
   * platform to handle.
   */
  public UserServiceEventOutcome processEventOutcome(
      UserServiceProcessEventOutcomeContext<DatasetEntitySelection> pContext, UserServiceEventOutcome pOutcome)
  {   
    if (pOutcome instanceof CustomOutcome)
    {
      CustomOutcome action = (CustomOutcome) pOutcome;
      switch (action)
      {
      case ConfigurationStep:
        this.step = new ConfigurationStep();
        break;
      case GenerationStep:
        this.step = new GenerateStep();
        break;
      }
      return null;
    }
    else
    {
      return pOutcome;
    }    
  }

  @Override
  public void setupDisplay(UserServiceSetupDisplayContext<DatasetEntitySelection> pContext,
      UserServiceDisplayConfigurator pConfigurator)
  {
    // What is shown depends on the step chosen by the last processEventOutcome call.
    this.step.setupDisplay(pContext, pConfigurator);
  }

  /**
   * Finds the configuration record for the selected dataset in the data models dataset. The
   * predicate compares the module field with the dataset's module name and the model field with
   * its schema path in the module. With no match a new record is registered under the key.
   * Otherwise the first match is registered and its folder and package are copied into the fields.
   */
  @Override
  public void setupObjectContext(UserServiceSetupObjectContext<DatasetEntitySelection> pContext,
      UserServiceObjectContextBuilder pBuilder)
  {
    Adaptation dataset  = RepositoryUtils.getDataModelsDataset(pContext.getRepository());
    AdaptationTable table = dataset.getTable(_Root_JavaBeans.getPathInSchema());
    
    String predicate = "";
    predicate += _Root_JavaBeans._Module.format()+" = '"+pContext.getEntitySelection().getDataset().getModuleName()+"'";
    predicate += " and "+_Root_JavaBeans._Model.format()+" = '"+SchemaUtils.getSchemaPathInModule(pContext.getEntitySelection().getDataset().getSchemaLocation())+"'";
    
    List<Adaptation> results = table.selectOccurrences(predicate);
    if(results.isEmpty()){
      pBuilder.registerNewRecord(DATA_MODEL_JAVA_BEANS_KEY, table);
    }else{
      pBuilder.registerRecordOrDataSet(DATA_MODEL_JAVA_BEANS_KEY, results.get(0));
      this.folder = results.get(0).getString(_Root_JavaBeans._Folder);
      this.packageName =  results.get(0).getString(_Root_JavaBeans._Package);
    }
   
  }
  
 
  /**
   * Generates the statements inside save that copy bean fields into vcfu. A multi-valued
   * same-container reference becomes a list of the referenced beans' formatted primary keys, and a
   * null list gives an empty list. A single reference becomes its formatted key, or null. Other
   * fields are set unchanged.
   */
  private String setValuesForFieldsBelow(SchemaNode pNode)
  {
    StringBuilder str = new StringBuilder();
    for (SchemaNode node : pNode.getNodeChildren())
    {
      if (node.isAssociationNode())
      {
        continue;
      }

      else if (node.isTerminalValue() || (node.isTerminalValueDescendant() && (!node.isComplex() || node.getMaxOccurs() > 1)))
      {        
        if(node.getFacetOnTableReference() != null && node.getFacetOnTableReference().getContainerReference() == null){
          if( node.getMaxOccurs() > 1){ 
            // Example: attribute address_city gives the local variable
            // address_city_serialized_list, so several such lists in one save method get distinct
            // names.
            String serialListVariableName = getAttributeNameForNode(node)+"_serialized_list";
            str.append("\t\tList<String> "+serialListVariableName+" = new ArrayList<String>();\n");
            str.append("\t\tif(this."+getAttributeNameForNode(node)+" != null) for("+getJavaClassName(node.getFacetOnTableReference().getTableNode())+" record : this."+getAttributeNameForNode(node)+"){\n");
            str.append("\t\t\t"+serialListVariableName+".add(record.getRecordPrimaryKey().format());\n");
            str.append("\t\t}\n");
            str.append("\t\tvcfu.setValue("+serialListVariableName+",Path.parse(\""+node.getPathInAdaptation().format()+"\"));\n");
          }else{
            str.append("\t\tvcfu.setValue(this."+getAttributeNameForNode(node)+" == null ? null : this."+getAttributeNameForNode(node)+".getRecordPrimaryKey().format(),Path.parse(\""+node.getPathInAdaptation().format()+"\"));\n");
          }          
        }else{          
          str.append("\t\tvcfu.setValue(this."+getAttributeNameForNode(node)+",Path.parse(\""+node.getPathInAdaptation().format()+"\"));\n");
        }
        
      }
      else
      {
        str.append(setValuesForFieldsBelow(node));
      }
    }
    return str.toString();

  }

  
  /**
   * Runs on the configuration form. It copies folder and package into the fields used by
   * generation, rejects a blank or missing folder and reports a non-directory path. When module or
   * model is blank, it fills both from the selected dataset, so the saved record matches the
   * lookup in setupObjectContext.
   */
  @Override
  public void validate(UserServiceValidateContext<DatasetEntitySelection> pContext)
  {
    ValueContextForInputValidation vcfip = pContext.getValueContext(DATA_MODEL_JAVA_BEANS_KEY);
    this.folder = (String)vcfip.getValue(_Root_JavaBeans._Folder);
    this.packageName = (String)vcfip.getValue(_Root_JavaBeans._Package);
    if(StringUtils.isBlank(this.folder)){
      pContext.addError("No folder is set.");
      return;
    }
    File file = new File(this.folder);
    if(!file.exists()){
      pContext.addError("No folder exists at "+file.getAbsolutePath());
      return;
    }
    if(!file.isDirectory()){
      pContext.addError(file.getAbsolutePath()+" is not a folder.");
    }

    String module = (String)vcfip.getValue(_Root_JavaBeans._Module);
    String model = (String)vcfip.getValue(_Root_JavaBeans._Model);
    if(StringUtils.isBlank(module) || StringUtils.isBlank(model)){
      pContext.getValueContext(DATA_MODEL_JAVA_BEANS_KEY, _Root_JavaBeans._Module).setNewValue(pContext.getEntitySelection().getDataset().getModuleName());
      pContext.getValueContext(DATA_MODEL_JAVA_BEANS_KEY, _Root_JavaBeans._Model).setNewValue(SchemaUtils.getSchemaPathInModule(pContext.getEntitySelection().getDataset().getSchemaLocation()));
    }
  }
    
  /**
   * Writes one class file under the folder plus the package path; for example, package a.b.c gives
   * folder/a/b/c/Name.java. Folder problems raise an OperationException, which the generation pane
   * shows as an error. The return value tells whether the file existed before, and callers print
   * it as Replaced.
   */
  private boolean writeJavaFile(String pJavaClassName, String pClassContent) throws OperationException{
    File directory = new File(this.folder);
    if(!directory.exists()){
      throw OperationException.createError("No folder at "+this.folder+".");
    }
    if(!directory.isDirectory()){
      throw OperationException.createError(this.folder+" is not a directory.");
    }
    if(!directory.canWrite()){
      throw OperationException.createError("Cannot write in "+this.folder+".");
    }
    
    File packageDirectory = new File(this.folder+"/"+this.packageName.replaceAll("\\.", "/"));
    // If creating the directories fails, the FileWriter below cannot open the file, and that
    // IOException becomes an OperationException.
    packageDirectory.mkdirs();
    
    File file = new File(packageDirectory.getAbsolutePath()+"/"+pJavaClassName+".java");
    // Read before writing, because the FileWriter creates the file and truncates any existing
    // content.
    boolean overwritting = file.exists();
    try (FileWriter writer = new FileWriter(file))
    {
      writer.write(pClassContent);
    }
    catch (IOException ex)
    {
      throw OperationException.createError("Failed to write Java Class "+pJavaClassName+" : "+ex.getMessage(),ex);
    }
    return overwritting;
  }
}
