/*
 * Lets code in the rx package use reactive.Optional by this name.
 */
package rx

typealias Holder<T> = reactive.Optional<T>
