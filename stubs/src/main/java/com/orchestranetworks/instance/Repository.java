// Stand-in for the host platform's API: an in-memory repository of datasets found by name.
package com.orchestranetworks.instance;

import com.onwbp.adaptation.Adaptation;
import com.orchestranetworks.schema.SchemaLocation;
import com.orchestranetworks.service.OperationException;

import java.util.HashMap;
import java.util.Map;

public final class Repository
{
  private final Map<String, Adaptation> datasets = new HashMap<String, Adaptation>();

  public Adaptation lookupDataset(String pName)
  {
    return datasets.get(pName);
  }

  public Adaptation createDataset(String pName, SchemaLocation pLocation) throws OperationException
  {
    Adaptation dataset = new Adaptation(pLocation);
    datasets.put(pName, dataset);
    return dataset;
  }
}
