/*
 * Dagger factory whose get and getKey return the TopicPickerViewModel class-name string, checked
 * for null as a provided value.
 */
package flipboard.activities;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TopicPickerViewModelKeyProvider implements Factory<String> {
  public static String getKey() {
    return Preconditions.checkNotNullFromProvides(TopicPickerViewModelClassName.getClassName());
  }

  @Override
  public String get() {
    return getKey();
  }
}
