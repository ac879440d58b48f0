/*
 * Two more names for reactive.EventBus; either can be used.
 */
package events

typealias TypedBus<T> = reactive.EventBus<T>

typealias EventEmitter<T> = reactive.EventBus<T>
