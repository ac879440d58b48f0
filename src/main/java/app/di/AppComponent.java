/*
 * Builds the dependency-injection component tree by hand, from the application down to view
 * models. `AppComponent` makes one `RetainedComponent` per retained scope. Each retained component
 * makes one `ActivityComponentImpl` per activity instance, and each of those gives Hilt a view
 * model factory. That factory builds a `ViewModelComponentImpl` whose map creates the view models.
 * Every component keeps a reference to the same `AppComponent`, so all view models share its
 * single lazily built Branch repository.
 */
package app.di;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchRepository;
import com.flipboard.branch.BranchViewModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import analytics.AnalyticsTracker;
import app.settings.BranchSource;
import app.ui.BranchDeepLinkHandler;
import app.ui.Logger;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.internal.GeneratedComponent;
import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FirstLaunchCoverViewModelKey;
import flipboard.activities.AccountLoginInjector;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.AccountLoginViewModelKey;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchInjector;
import flipboard.activities.LocalTvActivityInjector;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.LaunchViewModelKey;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowInjector;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedFollowViewModelKeyProvider;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionActivityInjector;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelKey;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerInjector;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.TopicPickerViewModelKeyProvider;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.IntentFactory;
import kotlin.Unit;

/**
 * The application (singleton) component, written out by hand: it owns the app-wide objects (the Branch
 * repository and helper) and builds the per-activity components and the view models they provide.
 */
final class AppComponent implements GeneratedComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        BranchSource {

    /**
     * The application is used to build the repository, to read its debuggable flag, and to start
     * the main activity from `BranchViewModel`'s deep link callback.
     */
    private final Application application;
    /**
     * `volatile` makes the double-checked locking in `getBranchInstance` hold. Without it, a
     * thread could see a non-null reference to a repository whose construction other threads have
     * not yet seen finish.
     */
    private volatile BranchRepository branchRepository;

    AppComponent(Application application) {
        this.application = application;
    }

    @Override
    public BranchRepository getBranchInstance() {
        // The first check skips the lock once the repository exists. The second check, inside the
        // lock, stops two threads that both saw null from each building one.
        if (branchRepository == null) {
            synchronized (this) {
                if (branchRepository == null) {
                    // This is the FLAG_DEBUGGABLE bit of the application flags. In a build that
                    // sets that bit, the AND is non-zero and `debuggable` is true; otherwise the
                    // AND is 0 and it is false.
                    boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    branchRepository = new BranchRepository(
                            application,
                            debuggable,
                            path -> {
                                // For a Branch URL it cannot handle, the repository calls back
                                // with the path, which is logged as a non-fatal error. The lambda
                                // returns `Unit` because the callback is a Kotlin function type.
                                Logger.logNonFatal(new RuntimeException("There was a problem with a Branch URL"), path);
                                return Unit.INSTANCE;
                            },
                            (url, branchProperties) -> Intent.createChooser(
                                    new Intent(Intent.ACTION_SEND)
                                            .setType("text/plain")
                                            .putExtra(Intent.EXTRA_SUBJECT, branchProperties.getSectionTitle())
                                            .putExtra(Intent.EXTRA_TEXT, url),
                                    null));
                }
            }
        }
        // Every caller gets this same instance, created on the first call.
        return branchRepository;
    }

    BranchHelper getBranchHelper() {
        // Returns the same Kotlin object instance on every call, so nothing here owns or creates
        // the helper.
        return BranchDeepLinkHandler.INSTANCE;
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // Each call returns a new builder, and each build on it makes a separate retained
        // component around this same `AppComponent`.
        return () -> new RetainedComponent(this);
    }

    /** Lives as long as an activity's view models: builds the component of each activity instance. */
    static final class RetainedComponent implements ActivityRetainedComponent, GeneratedComponent,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint,
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint {
        private final AppComponent app;
        // Hilt's own implementation, which its retained view model clears; its class is not public, so it is made through its factory
        @SuppressWarnings("rawtypes")
        private final Provider lifecycleProvider = ActivityRetainedComponentManager_Lifecycle_Factory.create();
        /**
         * The lifecycle is taken once per retained component, so `getActivityRetainedLifecycle`
         * always returns that same object for it.
         */
        private final ActivityRetainedLifecycle lifecycle = (ActivityRetainedLifecycle) lifecycleProvider.get();

        RetainedComponent(AppComponent app) {
            this.app = app;
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return lifecycle;
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // Callers must call `activity()` before `build()`. Otherwise the field is still null
            // and the activity component is built with a null activity.
            return new ActivityComponentBuilder() {
                private Activity activity;

                @Override
                public ActivityComponentBuilder activity(Activity activity) {
                    this.activity = activity;
                    return this;
                }

                @Override
                public ActivityComponent build() {
                    // A new component is made per build, and the retained component passes on only
                    // the `AppComponent`.
                    return new ActivityComponentImpl(app, activity);
                }
            };
        }
    }

    /** An activity's component: injects the activity and gives it the factory of its view models. */
    static final class ActivityComponentImpl implements ActivityComponent, GeneratedComponent,
            DefaultViewModelFactories.ActivityEntryPoint, LaunchInjector, SectionActivityInjector, AccountLoginInjector,
            TopicPickerInjector, RecommendedFollowInjector, FirstLaunchCoverInjector, LocalTvActivityInjector {
        private final AppComponent app;
        private final Activity activity;

        ActivityComponentImpl(AppComponent app, Activity activity) {
            this.app = app;
            this.activity = activity;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Hilt's factory uses `KEYS` to decide which requested view models to build from the
            // map in `getHiltViewModelMap`. The builder ignores the `SavedStateHandle` it is
            // given, so the view models made here receive none. Each build makes a new
            // `ViewModelComponentImpl` for the same `AppComponent`.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                    app.application, ViewModelComponentImpl.KEYS, new ViewModelComponentBuilder() {
                        @Override
                        public ViewModelComponentBuilder savedStateHandle(SavedStateHandle handle) {
                            return this;
                        }

                        @Override
                        public ViewModelComponent build() {
                            return new ViewModelComponentImpl(app);
                        }
                    });
        }

        // LaunchActivity and SectionActivity get their dependencies through their view models:
        // they have no injected members of their own.
        @Override
        public void inject(LaunchActivity launchActivity) {
        }

        @Override
        public void injectSectionActivity(SectionActivity sectionActivity) {
        }

        // The onboarding screens get theirs through their view models too.
        @Override
        public void inject(TopicPickerActivity topicPickerActivity) {
        }

        @Override
        public void inject(RecommendedFollowActivity recommendedFollowActivity) {
        }

        @Override
        public void inject(FirstLaunchCoverActivity firstLaunchCoverActivity) {
        }

        @Override
        public void inject(AccountLoginActivity accountLoginActivity) {
        }

        // The local TV screen gets its dependencies through its view model (SectionFeedViewModel) too.
        @Override
        public void injectLocalTvActivity(FlipboardLocalTvActivity localTvActivity) {
        }
    }

    /** Creates the view models that need the app's objects. */
    static final class ViewModelComponentImpl implements ViewModelComponent, GeneratedComponent,
            HiltViewModelFactory.ViewModelFactoriesEntryPoint {
        /**
         * This holds the names of the view models that Hilt's factory treats as injectable: eight
         * entries, built once when the class loads.
         */
        static final Set<String> KEYS = new HashSet<>(Arrays.asList(
                LaunchViewModelKey.getLaunchViewModelKey(),
                TopicPickerViewModelKeyProvider.getKey(),
                RecommendedFollowViewModelKeyProvider.getKey(),
                FirstLaunchCoverViewModelKey.getFirstLaunchCoverViewModelKey(),
                HomeCarouselActivity.HomeViewModel.class.getName(),
                SectionFeedViewModelKey.getSectionFeedViewModelKey(),
                AccountLoginActivity.AccountLoginViewModel.class.getName(),
                BranchViewModel.class.getName()));

        private final AppComponent app;

        ViewModelComponentImpl(AppComponent app) {
            this.app = app;
        }

        @Override
        public Map<String, Provider<ViewModel>> getHiltViewModelMap() {
            // A new map and new providers are built on each call. Each provider calls
            // `getBranchInstance` only when its view model is created, so the first view model
            // created is the one that builds the shared repository.
            Map<String, Provider<ViewModel>> map = new HashMap<>();
            map.put(LaunchViewModelKey.getLaunchViewModelKey(),
                    () -> new LaunchViewModel(app.getBranchInstance(), app.getBranchHelper()));
            // The method reference binds a new factory now, and its `get` runs each time the view
            // model is created. The factory is given `app::getBranchInstance`, so it can fetch the
            // repository itself.
            map.put(TopicPickerViewModelKeyProvider.getKey(), new TopicPickerViewModelFactory(app::getBranchInstance)::get);
            map.put(RecommendedFollowViewModelKeyProvider.getKey(),
                    () -> new RecommendedFollowViewModel(app.getBranchInstance()));
            map.put(FirstLaunchCoverViewModelKey.getFirstLaunchCoverViewModelKey(),
                    () -> new FirstLaunchCoverViewModel(app.getBranchInstance()));
            map.put(HomeCarouselActivity.HomeViewModel.class.getName(),
                    () -> new HomeCarouselActivity.HomeViewModel(app.getBranchInstance()));
            map.put(SectionFeedViewModelKey.getSectionFeedViewModelKey(),
                    () -> new SectionFeedViewModel(app.getBranchInstance(), FlipboardManager.getInstance()));
            map.put(AccountLoginViewModelKey.getAccountLoginViewModelKey(),
                    new AccountLoginViewModelFactory(app::getBranchInstance)::get);
            map.put(BranchViewModel.class.getName(),
                    () -> new BranchViewModel(app.getBranchInstance(), app.getBranchHelper(),
                            deepLink -> {
                                // The main activity is opened with the deep link, or with
                                // "startup" when the link is null. FLAG_ACTIVITY_NEW_TASK is
                                // needed because the start comes from the application context
                                // rather than from an activity, which Android refuses without that
                                // flag.
                                app.application.startActivity(IntentFactory.createMainIntent(app.application,
                                        deepLink != null ? deepLink : "startup").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                return Unit.INSTANCE;
                            },
                            (remoteId, linkType) -> {
                                // For an opened link, records its section id and link type in the
                                // analytics tracker before any screen reports them.
                                AnalyticsTracker.setSectionId(remoteId);
                                AnalyticsTracker.setFrom(linkType);
                                return Unit.INSTANCE;
                            }));
            return map;
        }
    }
}
