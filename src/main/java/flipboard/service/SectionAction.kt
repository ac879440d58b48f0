/*
 * An open UserRequest that carries a Section and is extended by the add and remove actions.
 */
package flipboard.service

open class SectionAction(user: User, val section: Section) : UserRequest(user)
