/*
 * Declares the injection hook InjectableActivity calls to fill a BaseActivity's members.
 */
package flipboard.activities;

public interface BaseActivityInjector {
    void inject(BaseActivity baseActivity);
}
