/*
 * Shared contract for session data that can be flattened into a map through toMap.
 */
package app.installer;

import java.util.Map;

public interface SessionSource {
  Map toMap();
}
