/*
 * Mutable holder pairing an HTTP status code with its response text; toString renders both, e.g.
 * "httpResponseCode: 200  response: ok".
 */
package app.diagnostics;

public final class HttpResponse
{
  public int responseCode;
  public String response;

  public HttpResponse() {}

  @Override
  public final String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("httpResponseCode: ");
    builder.append(responseCode);
    builder.append("  response: ");
    builder.append(response);
    return builder.toString();
  }
}
