// Stand-in for the host platform's API.
package com.orchestranetworks.ui;

public final class UICSSClasses
{
  public static final String CONTAINER_WITH_TEXT = "container-with-text";
}
