package no.valbefen.profeten.stubs

import java.nio.file.Files
import java.time.LocalDateTime
import java.util.Properties

import com.fasterxml.jackson.databind.ObjectMapper
import no.valbefen.profeten.api.{LocalDateHour, TempAndUsageDao}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.io.Source

class HostTest {

  @Test
  def createsEveryPluginAndServesTheApi(): Unit = {
    val config = new Properties()
    config.setProperty("port", "0")
    config.setProperty("databaseUrl", "jdbc:h2:mem:hosttest;DB_CLOSE_DELAY=-1")
    config.setProperty("databaseUsername", "sa")
    config.setProperty("databasePassword", "")
    config.setProperty("meteringdata", Files.createTempDirectory("metering").toString)
    config.setProperty("tempdata", Files.createTempDirectory("temp").toString)
    val host = new Host(config).start()
    try {
      assertEquals(8, host.plugins.size)
      val dao = host.exports.collectFirst { case dao: TempAndUsageDao => dao }.get
      val hour = LocalDateHour.of(LocalDateTime.of(2017, 1, 2, 3, 0))
      dao.upsertMeasuredUsage(hour, 2.5)
      dao.upsertPredictedTemp(hour, -4.0)

      val usage = get(host, "/api/usage")
      assertEquals(1, usage.size)
      assertEquals(hour.atStart.atZone(java.time.ZoneId.systemDefault).toInstant.toEpochMilli, usage.get(0).get("period").asLong)
      assertEquals(2.5, usage.get(0).get("measuredUsage").asDouble, 0)
      assertEquals(true, usage.get(0).get("predictedUsage").isNull)

      val weather = get(host, "/api/weather")
      assertEquals(-4.0, weather.get(0).get("predictedTemp").asDouble, 0)
      assertEquals(true, weather.get(0).get("measuredTemp").isNull)
    } finally host.stop()
  }

  private def get(host: Host, path: String) =
    new ObjectMapper().readTree(Source.fromURL(s"http://localhost:${host.port}$path").mkString)
}
