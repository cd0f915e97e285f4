// Stand-in for the host platform's API: a service that the host opens on a selection.
package com.orchestranetworks.userservice;

public interface UserService<S>
{
  void setupObjectContext(UserServiceSetupObjectContext<S> pContext, UserServiceObjectContextBuilder pBuilder);

  void setupDisplay(UserServiceSetupDisplayContext<S> pContext, UserServiceDisplayConfigurator pConfigurator);

  void validate(UserServiceValidateContext<S> pContext);

  UserServiceEventOutcome processEventOutcome(UserServiceProcessEventOutcomeContext<S> pContext,
      UserServiceEventOutcome pOutcome);
}
