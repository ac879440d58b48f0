/*
 * Declares the injection hook for a RecommendedFollowActivity's members.
 */
package flipboard.activities;

public interface RecommendedFollowInjector {
    void inject(RecommendedFollowActivity recommendedFollowActivity);
}
