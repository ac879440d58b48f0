/*
 * Supplies a new ComponentHolder on every call, keeping no instance.
 */
package flipboard.service

import component.ComponentHolder

internal object DefaultBProvider : Function0<ComponentHolder> {
    override fun invoke(): ComponentHolder = ComponentHolder()
}
