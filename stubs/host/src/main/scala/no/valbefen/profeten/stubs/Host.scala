/*
 * Stand-in for the plug-in host, which no registry serves. It finds the @Plugin classes on its
 * classpath, creates each one once what its constructor asks for is there (other plug-ins'
 * @Export'ed values, @Config strings by parameter name, its own ServletBuilder and
 * ApplicationBuilder), serves the exported filters and JAX-RS applications over HTTP with Jetty and
 * Jersey, and calls each plug-in's @PreDestroy methods when it stops.
 */
package no.valbefen.profeten.stubs

import java.io.FileReader
import java.lang.reflect.{Constructor, InvocationTargetException}
import java.util.{EnumSet, Properties}

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider
import io.github.classgraph.ClassGraph
import javax.annotation.PreDestroy
import javax.servlet.{DispatcherType, Filter}
import javax.ws.rs.core.Application
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{FilterHolder, ServletContextHandler, ServletHolder}
import org.glassfish.jersey.server.ResourceConfig
import org.glassfish.jersey.servlet.ServletContainer
import org.kantega.reststop.api.{Config, Export, Plugin}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.runtime.universe

class Host(config: Properties) {
  private val logger = LoggerFactory.getLogger(classOf[Host])
  private val own: Seq[AnyRef] = Seq(new HostServletBuilder, new HostApplicationBuilder)
  var plugins = Seq.empty[AnyRef]
  private var server: Server = _
  var exports = Seq.empty[AnyRef]

  def start(): Host = {
    val scan = new ClassGraph().enableAnnotationInfo().scan()
    var pending = try scan.getClassesWithAnnotation(classOf[Plugin].getName).loadClasses().asScala.toList finally scan.close()
    while (pending.nonEmpty) {
      val waiting = pending.filterNot(create)
      if (waiting.size == pending.size) {
        throw new IllegalStateException("Nothing exports what these plug-ins ask for: " + waiting.map(_.getName).mkString(", "))
      }
      pending = waiting
    }

    // JSON is written by Jackson, with the ObjectMapper that a ContextResolver exports, if any.
    val jersey = new ResourceConfig(classOf[JacksonJsonProvider])
    exports.collect { case app: Application => app }.foreach { app =>
      jersey.registerClasses(app.getClasses)
      jersey.registerInstances(app.getSingletons)
    }
    val context = new ServletContextHandler()
    exports.collect { case filters: java.util.Collection[_] => filters.asScala.collect { case f: Filter => f } }.flatten.foreach { f =>
      context.addFilter(new FilterHolder(f), "/*", EnumSet.of(DispatcherType.REQUEST))
    }
    context.addServlet(new ServletHolder(new ServletContainer(jersey)), "/*")
    server = new Server(config.getProperty("port", "8080").toInt)
    server.setHandler(context)
    server.start()
    logger.info("Serving HTTP on port " + port)
    this
  }

  def port: Int = server.getConnectors.head.asInstanceOf[ServerConnector].getLocalPort

  def stop(): Unit = {
    server.stop()
    for (plugin <- plugins; method <- plugin.getClass.getMethods if method.isAnnotationPresent(classOf[PreDestroy])) {
      method.invoke(plugin)
    }
  }

  /** Creates the plug-in if everything its constructor asks for is there. */
  private def create(pluginClass: Class[_]): Boolean = {
    val constructor = pluginClass.getConstructors.head
    val arguments = constructor.getParameters.toList.zip(parameterNames(pluginClass, constructor)).map { case (parameter, name) =>
      if (parameter.isAnnotationPresent(classOf[Config])) {
        Some(Option(config.getProperty(name)).getOrElse(throw new IllegalStateException("No setting " + name + " for " + pluginClass.getName)))
      } else {
        (own ++ exports).find(parameter.getType.isInstance)
      }
    }
    if (arguments.exists(_.isEmpty)) return false

    logger.info("Creating plug-in " + pluginClass.getName)
    val plugin = try constructor.newInstance(arguments.flatten: _*).asInstanceOf[AnyRef] catch {
      case e: InvocationTargetException => throw e.getCause
    }
    plugins :+= plugin
    exports ++= pluginClass.getDeclaredFields.filter(_.isAnnotationPresent(classOf[Export])).map { field =>
      field.setAccessible(true)
      field.get(plugin)
    }
    true
  }

  private def parameterNames(pluginClass: Class[_], constructor: Constructor[_]): Seq[String] =
    if (constructor.getParameters.forall(_.isNamePresent)) {
      constructor.getParameters.map(_.getName)
    } else {
      // Scala 2.12 writes no parameter names for Java reflection; its own signature holds them.
      val symbol = universe.runtimeMirror(pluginClass.getClassLoader).classSymbol(pluginClass)
      symbol.primaryConstructor.asMethod.paramLists.flatten.map(_.name.decodedName.toString)
    }
}

object Host {
  /** Takes the config file; its yrStandInPort, when set, starts the yr stand-in and points yr.host at it. */
  def main(args: Array[String]): Unit = {
    val config = new Properties()
    val reader = new FileReader(args(0))
    try config.load(reader) finally reader.close()
    Option(config.getProperty("yrStandInPort")).foreach { port =>
      System.setProperty("yr.host", "localhost:" + YrStandIn.start(port.toInt))
    }
    val host = new Host(config).start()
    sys.addShutdownHook(host.stop())
  }
}
