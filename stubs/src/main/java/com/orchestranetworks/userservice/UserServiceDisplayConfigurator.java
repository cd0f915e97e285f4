// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

public interface UserServiceDisplayConfigurator
{
  void setContent(UserServicePane pPane);

  void setLeftButtons(UserServiceButton... pButtons);

  void setRightButtons(UserServiceButton... pButtons);

  UserServiceButton newCloseButton();

  UserServiceButton newNextButton(UserServiceEvent pEvent);
}
