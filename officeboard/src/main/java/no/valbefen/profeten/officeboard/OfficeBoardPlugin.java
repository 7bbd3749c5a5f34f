/*
 * Builds servlet filters that serve the office board's packaged web files from the classpath under
 * /web/, plus a redirect from /web, and exports them to the Reststop host.
 */
package no.valbefen.profeten.officeboard;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.Filter;

import org.kantega.reststop.api.Export;
import org.kantega.reststop.api.Plugin;
import org.kantega.reststop.servlet.api.ServletBuilder;

@Plugin
public class OfficeBoardPlugin {

    /**
     * Filled once in the constructor; exporting it makes these filters available outside this
     * plugin.
     */
    @Export
    final Collection<Filter> filters = new ArrayList<>();

    public OfficeBoardPlugin(ServletBuilder servletBuilder) {
        // index.html is served at the directory path, so /web/ shows the page.
        filters.add(servlet(servletBuilder, "/officeboard/index.html", "/web/"));
        // Bare /web goes to web/ so relative links such as bundle.js resolve under /web/.
        filters.add(redirect(servletBuilder, "/web", "web/"));

        filters.add(servlet(servletBuilder, "/officeboard/bundle.js", "/web/bundle.js"));
        filters.add(servlet(servletBuilder, "/officeboard/pure-min.css", "/web/pure-min.css"));
        filters.add(servlet(servletBuilder, "/officeboard/style.css", "/web/style.css"));

        System.out.println("Jalla ballarre");
    }

    private static Filter redirect(ServletBuilder servletBuilder, String from, String to) {
        return servletBuilder.redirectFrom(from).to(to);
    }

    private static Filter servlet(ServletBuilder servletBuilder, String resource, String path) {
        // Class.getResource returns null if the file isn't packaged.
        return servletBuilder.resourceServlet(OfficeBoardPlugin.class.getResource(resource), path);
    }

}
