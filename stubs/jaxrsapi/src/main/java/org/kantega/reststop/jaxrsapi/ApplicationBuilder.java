/*
 * Stand-in for the plug-in host's JAX-RS API (not served by any registry): only the members that
 * the plug-ins call. The stand-in host in stubs/host implements it.
 */
package org.kantega.reststop.jaxrsapi;

import javax.ws.rs.core.Application;

public interface ApplicationBuilder {

    Build application();

    interface Build {
        Build resource(Class<?> resourceClass);

        Build singleton(Object resource);

        Application build();
    }
}
