/*
 * Dagger factory whose get and getKey both return the RecommendedFollowViewModel class-name
 * string, checked for null as a provided value.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RecommendedFollowViewModelKeyProvider implements Factory<String> {
  public static String getKey() {
    return Preconditions.checkNotNullFromProvides(RecommendedFollowViewModelClassName.getClassName());
  }

  @Override
  public String get() {
    return getKey();
  }
}
