/*
 * Injector contract whose single method takes a FlipboardLocalTvActivity to inject.
 */
package flipboard.activities;

public interface LocalTvActivityInjector {
  void injectLocalTvActivity(FlipboardLocalTvActivity localTvActivity);
}
