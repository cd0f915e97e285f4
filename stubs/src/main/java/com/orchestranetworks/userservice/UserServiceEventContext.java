// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

import com.orchestranetworks.service.ProcedureResult;

public interface UserServiceEventContext
{
  ProcedureResult save(ObjectKey pKey);
}
