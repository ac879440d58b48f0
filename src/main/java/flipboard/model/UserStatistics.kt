package flipboard.model

import json.SerializableBase

/**
 * The counts about a user that the server sends with its info and state.
 */
class UserStatistics : SerializableBase()
