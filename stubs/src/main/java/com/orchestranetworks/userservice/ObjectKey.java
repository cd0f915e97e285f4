// Stand-in for the host platform's API: the key of an object registered in a service's object context.
package com.orchestranetworks.userservice;

public final class ObjectKey
{
  private final String name;

  private ObjectKey(String pName)
  {
    this.name = pName;
  }

  public static ObjectKey forName(String pName)
  {
    return new ObjectKey(pName);
  }
}
