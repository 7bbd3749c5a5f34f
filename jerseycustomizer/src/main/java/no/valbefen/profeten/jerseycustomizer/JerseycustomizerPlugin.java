/*
 * Builds a JAX-RS Application registering JerseyMapperProvider, and exports it through the
 * Reststop plugin API.
 */
package no.valbefen.profeten.jerseycustomizer;

import javax.ws.rs.core.Application;

import org.kantega.reststop.api.Export;
import org.kantega.reststop.api.Plugin;
import org.kantega.reststop.jaxrsapi.ApplicationBuilder;

@Plugin
public class JerseycustomizerPlugin {

    @Export
    final Application app;

    public JerseycustomizerPlugin(ApplicationBuilder builder) {
        // The provider is registered by class, so the framework creates it.
        app = builder.application()
                .resource(JerseyMapperProvider.class)
                .build();
    }
}
