// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

import com.orchestranetworks.instance.Repository;

public interface UserServiceSetupObjectContext<S>
{
  Repository getRepository();

  S getEntitySelection();
}
