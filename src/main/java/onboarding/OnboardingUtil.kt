package onboarding

import flipboard.service.User2
import reactive.EventBus

/** The user of the app changed: signed in, signed out or another account. */
class UserChangedEvent(val user: User2)

object OnboardingUtil {
    /** Tells the screens that show the user's own things when the user changes. */
    val userChangedBus = EventBus<UserChangedEvent>()
}
