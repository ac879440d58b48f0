/*
 * Exposes reachEndOfList on SearchDelegate as a function value that takes no arguments.
 */
package app.search

internal class ReachEndOfListFunction(private val receiver: SearchDelegate) : () -> Unit {
    override fun invoke() {
        receiver.reachEndOfList()
    }
}
