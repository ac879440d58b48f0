/*
 * Builds a TypedNamedItem from the topic name and fixed arguments.
 */
package flipboard.activities

class TopicFeedFragment(topicName: String?)
    : TypedNamedItem(2, topicName, null)
