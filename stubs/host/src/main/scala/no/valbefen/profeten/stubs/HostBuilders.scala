/*
 * Stand-in for the plug-in host's ServletBuilder and ApplicationBuilder: the members that the
 * plug-ins call work; the others throw UnsupportedOperationException.
 */
package no.valbefen.profeten.stubs

import java.net.URL
import java.util.Properties

import javax.servlet._
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import javax.ws.rs.core.Application
import org.eclipse.jetty.http.MimeTypes
import org.kantega.reststop.jaxrsapi.ApplicationBuilder
import org.kantega.reststop.servlet.api.{FilterPhase, ServletBuilder}

class HostServletBuilder extends ServletBuilder {

  override def resourceServlet(url: URL, path: String, paths: String*): Filter =
    new PathFilter(path +: paths, response => {
      response.setContentType(MimeTypes.getDefaultMimeByExtension(url.getPath))
      val in = url.openStream()
      try in.transferTo(response.getOutputStream) finally in.close()
    })

  override def redirectFrom(path: String, paths: String*): ServletBuilder.RedirectBuilder =
    new ServletBuilder.RedirectBuilder {
      override def to(location: String): Filter = new PathFilter(path +: paths, _.sendRedirect(location))
    }

  /**
   * These five throw UnsupportedOperationException in this stub, whereas Reststop's ServletBuilder
   * returns working filter chains, configs and filters.
   */
  override def newFilterChain(chain: FilterChain): FilterChain = unsupported
  override def servletConfig(name: String, properties: Properties): ServletConfig = unsupported
  override def filterConfig(name: String, properties: Properties): FilterConfig = unsupported
  override def filter(filter: Filter, phase: FilterPhase, path: String, paths: String*): Filter = unsupported
  override def servlet(servlet: HttpServlet, path: String, paths: String*): Filter = unsupported

  private def unsupported = throw new UnsupportedOperationException("Not in the host stand-in")
}

/** Answers requests for the given paths itself and hands every other request on. */
class PathFilter(paths: Seq[String], answer: HttpServletResponse => Unit) extends Filter {
  override def init(filterConfig: FilterConfig): Unit = {}

  override def destroy(): Unit = {}

  override def doFilter(req: ServletRequest, res: ServletResponse, chain: FilterChain): Unit = {
    val request = req.asInstanceOf[HttpServletRequest]
    if (paths.contains(request.getRequestURI.substring(request.getContextPath.length))) {
      answer(res.asInstanceOf[HttpServletResponse])
    } else {
      chain.doFilter(req, res)
    }
  }
}

class HostApplicationBuilder extends ApplicationBuilder {
  override def application(): ApplicationBuilder.Build = new ApplicationBuilder.Build {
    private val classes = new java.util.HashSet[Class[_]]()
    private val singletons = new java.util.HashSet[AnyRef]()

    override def resource(resourceClass: Class[_]): ApplicationBuilder.Build = { classes.add(resourceClass); this }

    override def singleton(resource: AnyRef): ApplicationBuilder.Build = { singletons.add(resource); this }

    override def build(): Application = new Application {
      override def getClasses: java.util.Set[Class[_]] = classes

      override def getSingletons: java.util.Set[AnyRef] = singletons
    }
  }
}
