package services;

/** The service the registry gives when no other is set. */
public class DefaultService implements Service {
}
