package services;

/** A service of the app that the registry hands out. */
public interface Service {
}
