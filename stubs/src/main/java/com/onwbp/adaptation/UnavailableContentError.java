// Stand-in for the host platform's API.
package com.onwbp.adaptation;

public class UnavailableContentError extends RuntimeException
{
}
