package com.tibco.ebx.cs.commons.ui.service;

import com.onwbp.adaptation.Adaptation;
import com.orchestranetworks.instance.Repository;
import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.ui.selection.DatasetEntitySelection;
import com.orchestranetworks.userservice.UserServiceRunner;
import com.tibco.ebx.cs.commons.path.DataModelsPaths._Root_JavaBeans;

// Plays the host: sets the module up, opens the service on a dataset of a data model and generates its beans.
// Arguments: folder, package, and optionally the data model's path on the classpath (the sample by default).
public class GenerateBeansExample
{
  public static void main(String[] pArgs) throws Exception
  {
    Repository repository = new Repository();
    // Must run before the service opens, because it creates the DataModels dataset where the
    // wizard saves its record.
    GenerateBeans.initRepository(repository, null, "sample");
    final Adaptation dataset = repository.createDataset("sample",
        new SchemaLocation("sample", pArgs.length > 2 ? pArgs[2] : "/sample.xsd"));
    UserServiceRunner<DatasetEntitySelection> runner = new UserServiceRunner<DatasetEntitySelection>(repository,
        () -> dataset, new GenerateBeans());
    System.out.println(runner.display());
    runner.type(_Root_JavaBeans._Folder, pArgs[0]);
    runner.type(_Root_JavaBeans._Package, pArgs[1]);
    // Prints the generation report, or the configuration page again with a message when the folder
    // is rejected.
    System.out.println(runner.press("Next"));
  }
}
