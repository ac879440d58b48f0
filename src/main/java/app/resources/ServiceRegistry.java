/*
 * Exposes one shared Service instance, created once when the class is initialized.
 */
package app.resources;

import services.DefaultService;
import services.Service;

public final class ServiceRegistry {
    /**
     * Typed as Service rather than DefaultService, so callers reach only Service's members.
     */
    public static final Service service = new DefaultService();
}
