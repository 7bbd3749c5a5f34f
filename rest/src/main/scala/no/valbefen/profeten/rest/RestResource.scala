/*
 * Serves two read-only endpoints under /api, usage and weather, each reading the same DAO query
 * and mapping every record to one response row. Both share the same helpers: the record's date and
 * hour become epoch milliseconds, and nullable Java doubles become Options.
 */
package no.valbefen.profeten.rest

import javax.ws.rs.{Produces, Path, GET}
import no.valbefen.profeten.api.{TempAndUsage, TempAndUsageDao, UsageReports, Yr}
import java.time.{ZoneId}
import scala.collection.JavaConverters._

@Path("/api")
class RestResource(tempAndUsageDao:TempAndUsageDao, usageReports:UsageReports,  yr:Yr) {

  @GET
  @Path("usage")
  @Produces(Array("application/json", "application/xml"))
  def usageReportsResource:List[UsageData] = {
    val tempAndUsageList = tempAndUsageDao.getAll(168).asScala.toList

    tempAndUsageList.map(t => UsageData(periodToLong(t), maybeDouble(t.getPredictedUsage), maybeDouble(t.getMeasuredUsage)))
  }

  @GET
  @Path("weather")
  @Produces(Array("application/json", "application/xml"))
  def weatherResource:List[WeatherData] = {
    val tempAndUsageList = tempAndUsageDao.getAll(168).asScala.toList

    tempAndUsageList.map(t => WeatherData(periodToLong(t), maybeDouble(t.getPredictedTemp), maybeDouble(t.getMeasuredTemp)))
  }

  /**
   * A null reading becomes None, so a missing prediction or measurement reaches the response as
   * absent rather than failing on unboxing.
   */
  private def maybeDouble(value: java.lang.Double) = {
    if (value == null)
      None
    else
      Option(value:Double)
  }

  private def periodToString(period:TempAndUsage) = {
    val date = period.getLocalDateHour.getDate
    s"${date.getYear}-${date.getMonthValue}-${date.getDayOfMonth} ${period.getLocalDateHour.getHour}"
  }

  private def periodToLong(period:TempAndUsage) = {
    val ldh = period.getLocalDateHour
    // Takes minute zero in the server's default zone, so the epoch value changes with that zone.
    // For example, hour 13 becomes 13:00 local time.
    val odt = ldh.date.atTime(ldh.hour, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime
    odt.toInstant.toEpochMilli
  }

}
