/*
 * Declares the injection hook for a TopicPickerActivity's members.
 */
package flipboard.activities;

public interface TopicPickerInjector {
    void inject(TopicPickerActivity topicPickerActivity);
}
