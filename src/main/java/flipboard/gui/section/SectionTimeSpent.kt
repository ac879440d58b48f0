/*
 * Pairs a section id with its time spent, stored as a Long.
 */
package flipboard.gui.section

class SectionTimeSpent(val sectionId: String, val timeSpent: Long)
