// Stand-in for the host platform's API: the outcome of a procedure, failed when it holds an exception.
package com.orchestranetworks.service;

public final class ProcedureResult
{
  private final OperationException exception;

  public ProcedureResult(OperationException pException)
  {
    this.exception = pException;
  }

  public boolean hasFailed()
  {
    return exception != null;
  }
}
