/*
 * Returns MathUtils.hash of the value with a fixed suffix appended, recomputed on each call.
 */
package flipboard.service

import util.MathUtils

internal class SaltedHashProvider(private val value: String) : Function0<String> {
    override fun invoke(): String = MathUtils.hash(value + "SALT_PLACEHOLDER")
}
