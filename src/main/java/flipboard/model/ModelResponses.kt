package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/* Answers whose content no caller reads: their success and error fields only. */
class ListStoryboardsResponse : FlipboardBaseResponse()
class MyListResult : FlipboardBaseResponse()
class UserListResult : FlipboardBaseResponse()
