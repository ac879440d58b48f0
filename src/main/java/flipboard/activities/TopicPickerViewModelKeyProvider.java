package flipboard.activities;

import hh.b_2;

import uk.a_2;

public final class TopicPickerViewModelKeyProvider implements a_2 {
  public static String getKey() {
    return b_2.d(TopicPickerViewModelClassName.getClassName());
  }
}
