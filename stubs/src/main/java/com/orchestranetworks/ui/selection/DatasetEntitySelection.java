// Stand-in for the host platform's API: the dataset a service is opened on.
package com.orchestranetworks.ui.selection;

import com.onwbp.adaptation.Adaptation;

public interface DatasetEntitySelection
{
  Adaptation getDataset();
}
