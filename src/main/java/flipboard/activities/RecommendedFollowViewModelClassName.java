/*
 * Returns RecommendedFollowViewModel's fully qualified class name as a fixed string.
 */
package flipboard.activities;

public final class RecommendedFollowViewModelClassName {
  public static String getClassName() {
    return "flipboard.activities.RecommendedFollowViewModel";
  }
}
