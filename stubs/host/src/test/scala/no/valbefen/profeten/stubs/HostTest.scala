/*
 * Starts one Host per class on a free port with in-memory H2 and temporary data folders, then
 * checks that eight plug-ins exist, that values stored through the exported DAO come back as JSON,
 * and that /web is served.
 */
package no.valbefen.profeten.stubs

import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.time.{LocalDateTime, ZoneId}
import java.util.Properties

import com.fasterxml.jackson.databind.ObjectMapper
import no.valbefen.profeten.api.{LocalDateHour, TempAndUsageDao}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

import scala.io.Source

class HostTest {
  import HostTest.host

  @Test
  def createsEveryPluginAndServesTheApi(): Unit = {
    assertEquals(8, host.plugins.size)
    val dao = host.exports.collectFirst { case dao: TempAndUsageDao => dao }.get
    val hour = LocalDateHour.of(LocalDateTime.of(2017, 1, 2, 3, 0))
    dao.upsertMeasuredUsage(hour, 2.5)
    dao.upsertPredictedTemp(hour, -4.0)

    val usage = new ObjectMapper().readTree(get("/api/usage"))
    assertEquals(1, usage.size)
    assertEquals(hour.atStart.atZone(ZoneId.systemDefault).toInstant.toEpochMilli, usage.get(0).get("period").asLong)
    assertEquals(2.5, usage.get(0).get("measuredUsage").asDouble, 0)
    assertTrue(usage.get(0).get("predictedUsage").isNull)

    val weather = new ObjectMapper().readTree(get("/api/weather"))
    assertEquals(-4.0, weather.get(0).get("predictedTemp").asDouble, 0)
    assertTrue(weather.get(0).get("measuredTemp").isNull)
  }

  @Test
  def servesTheOfficeBoard(): Unit = {
    assertTrue(get("/web/").contains("<script src=\"bundle.js\">"))
    assertTrue(get("/web/bundle.js").contains("fetch("))
    val redirect = new URL(s"http://localhost:${host.port}/web").openConnection().asInstanceOf[HttpURLConnection]
    redirect.setInstanceFollowRedirects(false)
    assertEquals(302, redirect.getResponseCode)
    assertEquals(s"http://localhost:${host.port}/web/", redirect.getHeaderField("Location"))
  }

  private def get(path: String) = Source.fromURL(s"http://localhost:${host.port}$path").mkString
}

object HostTest {
  var host: Host = _

  @BeforeClass
  def start(): Unit = {
    val config = new Properties()
    config.setProperty("port", "0")
    config.setProperty("databaseUrl", "jdbc:h2:mem:hosttest;DB_CLOSE_DELAY=-1")
    config.setProperty("databaseUsername", "sa")
    config.setProperty("databasePassword", "")
    config.setProperty("meteringdata", Files.createTempDirectory("metering").toString)
    config.setProperty("tempdata", Files.createTempDirectory("temp").toString)
    host = new Host(config).start()
  }

  @AfterClass
  def stop(): Unit = host.stop()
}
