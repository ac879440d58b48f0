package platform;

/** Where the support SDK's background work runs; handed to messages when they are loaded. */
public class TaskDispatcher {
}
