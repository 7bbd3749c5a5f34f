/*
 * Wraps one RestResource, built from the injected DAO, reports and Yr services, in a JAX-RS
 * application and exports it.
 */
package no.valbefen.profeten.rest

import org.kantega.reststop.api.{Export, Plugin}
import org.kantega.reststop.jaxrsapi.ApplicationBuilder
import no.valbefen.profeten.api.{TempAndUsageDao, UsageReports, Yr}

@Plugin
class RestPlugin(appBuilder:ApplicationBuilder, tempAndUsageDao:TempAndUsageDao, usageReports:UsageReports, yr:Yr) {

  println("Rest plugin inited")

  /**
   * Built once at construction, so every request shares the same resource instance.
   */
  @Export
  val app = appBuilder.application().singleton(new RestResource(tempAndUsageDao, usageReports, yr)).build()

}
