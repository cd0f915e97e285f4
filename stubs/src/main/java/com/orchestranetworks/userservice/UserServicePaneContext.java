// Stand-in for the host platform's API.
package com.orchestranetworks.userservice;

public interface UserServicePaneContext
{
}
