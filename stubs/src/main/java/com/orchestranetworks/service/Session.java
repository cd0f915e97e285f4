// Stand-in for the host platform's API: the user's session.
package com.orchestranetworks.service;

public interface Session
{
}
