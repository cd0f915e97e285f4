// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

import com.orchestranetworks.schema.Path;

public interface UserServicePaneWriter
{
  void setCurrentObject(ObjectKey pKey);

  void startTableFormRow();

  void addFormRow(Path pField);

  void endTableFormRow();

  void add(String pHtml);
}
