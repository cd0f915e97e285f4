/*
 * Drives the GenerateBeans service through a UserServiceRunner against an in-memory repository
 * holding the sample data model, and checks the configuration page, the saved JavaBeans record,
 * the report and the generated sources. setUp gives each test a fresh repository prepared by
 * initRepository, a dataset on /sample.xsd and a temporary folder. open builds a new runner on
 * that dataset, and generate fills in folder and package and presses Next. savedRecords reads back
 * the sample model's JavaBeans records, and read loads a generated class from the package's
 * folder.
 */
package com.tibco.ebx.cs.commons.ui.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.onwbp.adaptation.Adaptation;
import com.orchestranetworks.instance.Repository;
import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.service.OperationException;
import com.orchestranetworks.ui.selection.DatasetEntitySelection;
import com.orchestranetworks.userservice.UserServiceRunner;
import com.tibco.ebx.cs.commons.path.DataModelsPaths._Root_JavaBeans;
import com.tibco.ebx.cs.commons.utils.RepositoryUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.tools.ToolProvider;

import org.apache.commons.lang3.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateBeansTest
{
  /**
   * JUnit creates a new empty folder before each test and deletes it afterwards, so a test does
   * not see files generated by another.
   */
  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  private Repository repository;
  private Adaptation dataset;
  private String folder;

  @Before
  public void setUp() throws OperationException
  {
    // A fresh repository per test keeps JavaBeans records saved by one test out of the next, which
    // the record counts below rely on.
    repository = new Repository();
    GenerateBeans.initRepository(repository, null, "sample");
    dataset = repository.createDataset("sample", new SchemaLocation("sample", "/sample.xsd"));
    folder = temporaryFolder.getRoot().getPath();
  }

  private UserServiceRunner<DatasetEntitySelection> open()
  {
    // Each call gives an independent runner on the same dataset, so a test can open the service
    // twice, as the reopening and failed-save tests do.
    return new UserServiceRunner<DatasetEntitySelection>(repository, () -> dataset, new GenerateBeans());
  }

  // Types the folder and the package on the configuration page, presses Next and gives the page that follows
  private static String generate(UserServiceRunner<DatasetEntitySelection> pRunner, String pFolder)
  {
    pRunner.display();
    pRunner.type(_Root_JavaBeans._Folder, pFolder);
    pRunner.type(_Root_JavaBeans._Package, "com.example.beans");
    return pRunner.press("Next");
  }

  private List<Adaptation> savedRecords()
  {
    // The predicate names the module and schema path used in setUp, so only the record for the
    // sample model is returned.
    return RepositoryUtils.getDataModelsDataset(repository).getTable(_Root_JavaBeans.getPathInSchema())
        .selectOccurrences("./Module = 'sample' and ./Model = '/sample.xsd'");
  }

  private static void assertContains(String pText, String... pParts)
  {
    for (String part : pParts)
    {
      assertThat(pText, containsString(part));
    }
  }

  private static String read(String pFolder, String pClassName) throws IOException
  {
    return new String(Files.readAllBytes(new File(pFolder, "com/example/beans/" + pClassName + ".java").toPath()),
        StandardCharsets.UTF_8);
  }

  @Test
  public void initRepositoryCreatesTheDataModelsDatasetOnce() throws OperationException
  {
    // A repository that initRepository has not touched has no DataModels dataset, so the dataset
    // found next comes from setUp's call.
    assertNull(RepositoryUtils.getDataModelsDataset(new Repository()));
    Adaptation dataModels = RepositoryUtils.getDataModelsDataset(repository);
    assertTrue(dataModels.getTable(_Root_JavaBeans.getPathInSchema()).getTableNode().isTableNode());
    // A second initRepository must keep the very same dataset object, not build a new one.
    GenerateBeans.initRepository(repository, null, "sample");
    assertSame(dataModels, RepositoryUtils.getDataModelsDataset(repository));
  }

  @Test
  public void wizardSavesTheRecordAndWritesOneBeanPerTableAndComplexType() throws IOException
  {
    UserServiceRunner<DatasetEntitySelection> runner = open();
    assertContains(runner.display(), "<td>Folder</td>", "<td>Package</td>", "<button>Close</button>",
        "<button>Next</button>");
    String report = generate(runner, folder);
    // The typed folder is stored on the saved JavaBeans record.
    assertEquals(folder, savedRecords().get(0).getString(_Root_JavaBeans._Folder));
    // As the expected lines show, a table's bean takes its last path step, and a complex type's
    // bean joins its table's bean name and its own step, e.g. /root/sales/order/lines gives
    // Order_lines.
    assertContains(report, "table /root/customer : com.example.beans.<b>Customer</b>",
        "table /root/sales/order : com.example.beans.<b>Order</b>",
        "complex type /root/customer/contacts : com.example.beans.<b>Customer_contacts</b>",
        "complex type /root/sales/order/lines : com.example.beans.<b>Order_lines</b>");
    // The first run writes into an empty folder, so no line is marked as replaced.
    assertThat(report, not(containsString("(Replaced)")));
    // Fields of the address group are flattened with an address_ prefix, and the orders
    // association becomes two getters, one taking a predicate.
    assertContains(read(folder, "Customer"), "private Integer id;", "private String name;", "private Date birthDate;",
        "private Boolean vip;", "private List<String> tags;", "private String address_street;",
        "private List<Customer_contacts> contacts;", "public List<Order> getOrders() throws OperationException{",
        "public List<Order> getOrders(String pPredicate)", "return PrimaryKey.parseString(\"\"+this.id);",
        "public void save(ProcedureContext pContext, Adaptation pDataset)", "public void delete(ProcedureContext pContext)");
    assertContains(read(folder, "Order"), "private Integer number;", "private BigDecimal amount;",
        "private Date createdAt;", "private Customer buyer;", "private List<Customer> cosigners;",
        "import java.math.BigDecimal;");
    assertContains(read(folder, "Customer_contacts"), "public class Customer_contacts {", "private String contacts_email;");
    assertContains(read(folder, "Order_lines"), "public class Order_lines {", "private BigDecimal lines_price;");
  }

  @Test
  public void tableBeansLoadAndSaveGroupFieldsAndUnsetReferences() throws IOException
  {
    generate(open(), folder);
    // Group fields are read from a record and from a value context at the record root plus the
    // group path, and written back at the same path.
    assertContains(read(folder, "Customer"), "this.address_street = (String) pRecord.get(Path.parse(\"/address/street\"));",
        "this.address_city = (String) pContext.getValue(pathToRecordRoot.add(Path.parse(\"/address/city\")));",
        "vcfu.setValue(this.address_street,Path.parse(\"/address/street\"));");
    // A null reference is written as null without dereferencing it, and a null list is skipped
    // before the loop.
    assertContains(read(folder, "Order"),
        "vcfu.setValue(this.buyer == null ? null : this.buyer.getRecordPrimaryKey().format(),Path.parse(\"/buyer\"));",
        "if(this.cosigners != null) for(Customer record : this.cosigners){");
  }

  @Test
  public void complexTypeBeansCompile() throws IOException
  {
    generate(open(), folder);
    File source = new File(folder, "com/example/beans/Order_lines.java");
    // The compiler returns 0 on success; getSystemJavaCompiler gives null on a runtime without a
    // compiler, so this test needs a JDK.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder, source.getPath()));
  }

  @Test
  public void reopeningFindsTheSavedRecordAndReplacesTheBeans()
  {
    generate(open(), folder);
    UserServiceRunner<DatasetEntitySelection> runner = open();
    // A second runner shows the values saved by the first run, so the saved record is found and
    // shown again.
    assertContains(runner.display(), "value='" + folder + "'", "value='com.example.beans'");
    // All four beans, two tables and two complex types, exist from the first run, so each report
    // line is marked as replaced.
    assertEquals(4, StringUtils.countMatches(runner.press("Next"), " (Replaced)"));
    // Saving again updates the found record instead of adding a second one.
    assertEquals(1, savedRecords().size());
  }

  @Test
  public void validateKeepsTheStepForAnEmptyOrMissingFolderOrAFile() throws IOException
  {
    // missing is never created and file is a plain file, so each fails the folder check with its
    // own message.
    File missing = new File(folder, "missing");
    File file = temporaryFolder.newFile("file");
    // The Folder row is still on the page, so validation kept the configuration step.
    assertContains(generate(open(), missing.getPath()), "No folder exists at " + missing.getAbsolutePath(),
        "<td>Folder</td>");
    assertContains(generate(open(), file.getPath()), file.getAbsolutePath() + " is not a folder.", "<td>Folder</td>");
    UserServiceRunner<DatasetEntitySelection> runner = open();
    runner.display();
    assertContains(runner.press("Next"), "No folder is set.", "<td>Folder</td>");
    // None of the three rejected attempts saved a record.
    assertTrue(savedRecords().isEmpty());
  }

  @Test
  public void aFailedSaveKeepsTheConfigurationStep()
  {
    // This runner is opened before the other one saves, and its own save then fails because a
    // record with that key already exists.
    UserServiceRunner<DatasetEntitySelection> other = open();
    generate(open(), folder);
    String page = generate(other, folder);
    assertContains(page, "already exists", "<td>Folder</td>");
    // The failure keeps the configuration page instead of moving on to the next step's page.
    assertThat(page, not(containsString("Generate Java Bean")));
  }

  @Test
  public void complexTypesWithoutOrWithAnotherJavaBeanClassAreWarned()
  {
    // A complex type with no Java bean class on the data model is flagged in red, and one with a
    // different class in orange.
    assertContains(generate(open(), folder),
        "<b>Customer_contacts</b> <span style='color:red'>Java Bean must be set on data model.</span>",
        "<b>Order_lines</b> <span style='color:orange'>Java Bean set on data model is different.</span>");
  }

  @Test
  public void aFailureWhileWritingIsShownInRed()
  {
    UserServiceRunner<DatasetEntitySelection> runner = open();
    generate(runner, folder);
    // Moving the folder after Next makes the next display fail on the missing folder, and that
    // failure reaches the page as a red message instead of an exception.
    assertTrue(new File(folder).renameTo(new File(folder + "-moved")));
    assertContains(runner.display(),
        "<span style='color:red'>Failed to execute service : No folder at " + folder + ".</span>");
  }
}
