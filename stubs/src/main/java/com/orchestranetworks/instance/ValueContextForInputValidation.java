// Stand-in for the host platform's API.
package com.orchestranetworks.instance;

import com.orchestranetworks.schema.Path;

public interface ValueContextForInputValidation
{
  Object getValue(Path pPath);

  void setNewValue(Object pValue);
}
