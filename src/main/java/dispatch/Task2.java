package dispatch;

/** A piece of work that a {@link TaskDispatcher} runs. */
public interface Task2 {
    void run();
}
