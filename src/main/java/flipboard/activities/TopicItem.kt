/*
 * A TypedNamedItem built from a topic name, with 1 first.
 */
package flipboard.activities

class TopicItem(topicName: String) : TypedNamedItem(1, topicName)
