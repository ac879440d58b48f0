package common;

/** The device platform that the support SDK runs on. */
public interface Platform {
}
