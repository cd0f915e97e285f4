// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

import com.onwbp.adaptation.Adaptation;
import com.onwbp.adaptation.AdaptationTable;

public interface UserServiceObjectContextBuilder
{
  void registerNewRecord(ObjectKey pKey, AdaptationTable pTable);

  void registerRecordOrDataSet(ObjectKey pKey, Adaptation pRecord);
}
