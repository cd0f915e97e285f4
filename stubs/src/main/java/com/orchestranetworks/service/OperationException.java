// Stand-in for the host platform's API.
package com.orchestranetworks.service;

public class OperationException extends Exception
{
  private OperationException(String pMessage, Throwable pCause)
  {
    super(pMessage, pCause);
  }

  public static OperationException createError(String pMessage)
  {
    return new OperationException(pMessage, null);
  }

  public static OperationException createError(String pMessage, Throwable pCause)
  {
    return new OperationException(pMessage, pCause);
  }
}
