/*
 * Returns the nested TopicPickerViewModel's binary class name, with "$" between the outer and
 * inner class.
 */
package flipboard.activities;

public final class TopicPickerViewModelClassName {
  public static String getClassName() {
    return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
  }
}
