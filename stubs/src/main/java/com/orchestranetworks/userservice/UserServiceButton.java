// Stand-in for the host platform's API: a button of a service's page, and the event it fires.
package com.orchestranetworks.userservice;

public final class UserServiceButton
{
  final String label;
  final UserServiceEvent event;

  UserServiceButton(String pLabel, UserServiceEvent pEvent)
  {
    this.label = pLabel;
    this.event = pEvent;
  }
}
