/*
 * Declares a display setup taking the same context and configurator as UserService.setupDisplay,
 * so an implementation can fill in a service page's content and buttons.
 */
package com.tibco.ebx.cs.commons.ui.service;

import com.orchestranetworks.ui.selection.DatasetEntitySelection;
import com.orchestranetworks.userservice.UserServiceDisplayConfigurator;
import com.orchestranetworks.userservice.UserServiceSetupDisplayContext;

public interface WizardStep
{
  void setupDisplay(UserServiceSetupDisplayContext<DatasetEntitySelection> pContext,
      UserServiceDisplayConfigurator pConfigurator);
}
