// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

import com.orchestranetworks.instance.ValueContextForInputValidation;
import com.orchestranetworks.schema.Path;

public interface UserServiceValidateContext<S>
{
  S getEntitySelection();

  ValueContextForInputValidation getValueContext(ObjectKey pKey);

  ValueContextForInputValidation getValueContext(ObjectKey pKey, Path pField);

  void addError(String pMessage);
}
