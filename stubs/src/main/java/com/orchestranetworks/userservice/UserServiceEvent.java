// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

public interface UserServiceEvent
{
  UserServiceEventOutcome processEvent(UserServiceEventContext pContext);
}
