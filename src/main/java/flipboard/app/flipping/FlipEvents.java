package flipboard.app.flipping;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * The flips of the flipping layouts, as a stream of events: a flip started in a direction, all flips done.
 */
public final class FlipEvents {
    public enum FlipDirection {
        NEXT, PREVIOUS
    }

    public enum Message {
        FLIP_STARTED, ALL_FLIPS_DONE
    }

    public static final class Event {
        public final Message message;
        public final FlippingLayout layout;
        public final FlipDirection direction;

        Event(Message message, FlippingLayout layout, FlipDirection direction) {
            this.message = message;
            this.layout = layout;
            this.direction = direction;
        }
    }

    private static Subject<Event> subject;

    private FlipEvents() {
    }

    /** Makes the event stream, once, before the first layout flips. */
    public static synchronized void init() {
        if (subject == null) {
            subject = PublishSubject.<Event>create().toSerialized();
        }
    }

    public static Observable<Event> events() {
        init();
        return subject;
    }

    public static void notifyFlipStart(FlippingLayout layout, FlipDirection direction) {
        events();
        subject.onNext(new Event(Message.FLIP_STARTED, layout, direction));
    }

    public static void notifyAllFlipsDone(FlippingLayout layout) {
        events();
        subject.onNext(new Event(Message.ALL_FLIPS_DONE, layout, null));
    }
}
