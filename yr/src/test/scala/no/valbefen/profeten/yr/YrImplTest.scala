/*
 * Tests YrImpl and YrClient against the XML built by forecast. The @BeforeClass server answers
 * every request with that XML, using wind 2.0, and points yr.host at itself. The parsing tests
 * instead feed the XML with a non-numeric wind directly to YrClient.
 */
package no.valbefen.profeten.yr

import java.net.InetSocketAddress
import java.time.LocalDateTime

import com.sun.net.httpserver.HttpServer
import no.valbefen.profeten.api.LocalDateHour
import org.junit.Assert.assertEquals
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._
import scala.xml.XML

class YrImplTest {
  import YrImplTest._

  @Test
  def givesTheObservationAtFromAndTheForecastHoursUpToTo(): Unit = {
    // Hour 10 takes the station 71000 observation of -3.0, not the forecast's 10.0. Hours 11 and
    // 12 take the forecast, whose temperature equals the hour. Forecast hours 9 and 13 fall
    // outside the range.
    val temperatures = new YrImpl().getPredictedTemperature(hour(10), hour(12))
    assertEquals(Seq(hour(10) -> -3.0, hour(11) -> 11.0, hour(12) -> 12.0),
      temperatures.asScala.toSeq.map { case (h, t) => h -> t.doubleValue })
  }

  @Test
  def readsOnlyStation71000AndFallsBackOnItsWind(): Unit = {
    val observation = YrClient.parseCurrentObservation(XML.loadString(forecast(wind = "x")))
    // Station 12345's 99.0 is skipped. The unparseable wind gives speed 0 and direction 0 with
    // empty names instead of failing.
    assertEquals(WeatherObservation(hour(10), Temperature(-3.0), Wind(WindSpeed(0, ""), Direction(0, ""))), observation)
  }

  @Test(expected = classOf[NumberFormatException])
  def failsOnABadForecastWind(): Unit =
    // Parsing the forecast has no such fallback, so "x" as a wind speed throws.
    YrClient.parseForecast(XML.loadString(forecast(wind = "x")))
}

object YrImplTest {
  def hour(h: Int): LocalDateHour = LocalDateHour.of(LocalDateTime.of(2017, 1, 2, h, 0))

  def forecast(wind: String): String =
    s"""<weatherdata><observations>
       |<weatherstation stno="12345"><temperature value="99.0" time="2017-01-02T09:00:00Z"/></weatherstation>
       |<weatherstation stno="71000"><temperature value="-3.0" time="2017-01-02T10:00:00Z"/>
       |<windSpeed mps="$wind" name="Breeze"/><windDirection deg="$wind" code="N"/></weatherstation>
       |</observations><forecast><tabular>
       |${(9 to 13).map(h => f"""<time from="2017-01-02T$h%02d:00:00"><temperature value="$h.0"/><windSpeed mps="$wind" name="Breeze"/><windDirection deg="90" code="E"/></time>""").mkString}
       |</tabular></forecast></weatherdata>""".stripMargin

  @BeforeClass
  def startYrServer(): Unit = {
    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", exchange => {
      val body = forecast(wind = "2.0").getBytes("UTF-8")
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    // Port 0 gave a free port, and yr.host sends the yr clients to it.
    System.setProperty("yr.host", "localhost:" + server.getAddress.getPort)
  }
}
