// Stand-in for the host platform's API: "/root/JavaBeans" is absolute, "./Folder" relative to a record.
package com.orchestranetworks.schema;

public final class Path
{
  private final String text;

  private Path(String pText)
  {
    this.text = pText;
  }

  public static Path parse(String pText)
  {
    return new Path(pText);
  }

  public String format()
  {
    return text;
  }

  public Path getLastStep()
  {
    return new Path(text.substring(text.lastIndexOf('/') + 1));
  }
}
