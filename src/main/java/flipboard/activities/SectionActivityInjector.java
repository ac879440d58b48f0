/*
 * Injector contract whose single method takes a SectionActivity to inject.
 */
package flipboard.activities;

public interface SectionActivityInjector {
  void injectSectionActivity(SectionActivity sectionActivity);
}
