package flipboard.model

/** An ad placed among a storyboard's pages: before the page of the group's item at [index], or at the end (-3). */
class CompanionAds {
    var index: Int = -3
    var companion_ad: Ad? = null
}
