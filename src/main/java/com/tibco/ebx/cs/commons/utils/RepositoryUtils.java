/*
 * Finds the DataModels dataset by name in a repository, and creates it on the DataModels.xsd model
 * of the cs-commons module when the lookup finds none.
 */
package com.tibco.ebx.cs.commons.utils;

import com.onwbp.adaptation.Adaptation;
import com.orchestranetworks.instance.Repository;
import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.service.OperationException;
import com.orchestranetworks.service.Session;

public final class RepositoryUtils
{
  private static final String DATA_MODELS_DATASET = "DataModels";
  private static final SchemaLocation DATA_MODELS_SCHEMA = new SchemaLocation("cs-commons", "/DataModels.xsd");

  public static Adaptation getDataModelsDataset(Repository pRepository)
  {
    return pRepository.lookupDataset(DATA_MODELS_DATASET);
  }

  public static Adaptation getOrCreateDataModelsDataset(Repository pRepository, Session pSession)
      throws OperationException
  {
    Adaptation dataset = getDataModelsDataset(pRepository);
    // Only a null lookup creates the dataset, so a second call gets the dataset made by the first.
    if (dataset == null)
    {
      dataset = pRepository.createDataset(DATA_MODELS_DATASET, DATA_MODELS_SCHEMA);
    }
    return dataset;
  }
}
