/*
 * Appends the exception message to the builder and logs the result as an error under tag.
 */
package unnamed;

import com.tencent.mm.opensdk.utils.Log;

public abstract class ErrorLogger {
  public static void logError(Exception e, StringBuilder sb, String tag) {
    sb.append(e.getMessage());
    Log.e(tag, sb.toString());
  }
}
