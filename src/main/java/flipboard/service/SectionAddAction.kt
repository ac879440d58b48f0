/*
 * A SectionAction subclass that adds no fields of its own.
 */
package flipboard.service

class SectionAddAction(user: User, section: Section) : SectionAction(user, section)
