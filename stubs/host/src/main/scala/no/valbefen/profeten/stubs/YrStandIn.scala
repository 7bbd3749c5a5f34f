/*
 * Stand-in for the yr forecast service, which this machine cannot reach: a small HTTP server that
 * answers every request with forecast XML computed for the time of the request (an observation
 * from station 71000 and the next 50 hours), in the form that YrClient reads.
 */
package no.valbefen.profeten.stubs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.time.temporal.ChronoUnit.HOURS
import java.time.{Instant, ZoneOffset, ZonedDateTime}

import com.sun.net.httpserver.HttpServer

object YrStandIn {

  /** Starts the server (port 0 picks a free one) and returns the port it listens on. */
  def start(port: Int): Int = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", exchange => {
      val body = forecast(Instant.now()).toString.getBytes(UTF_8)
      exchange.getResponseHeaders.set("Content-Type", "text/xml; charset=utf-8")
      exchange.sendResponseHeaders(200, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server.getAddress.getPort
  }

  def forecast(now: Instant): xml.Elem = {
    val hour = now.atZone(ZoneOffset.UTC).truncatedTo(HOURS)
    <weatherdata>
      <observations>
        <weatherstation stno="71000" name="Steinkjer">
          <temperature unit="celsius" value={temperature(hour)} time={hour.toInstant.toString}/>
          {wind(hour)}
        </weatherstation>
      </observations>
      <forecast>
        <tabular>{(1 to 50).map(hour.plusHours(_)).map(time =>
          <time from={time.toLocalDateTime.toString + ":00"} to={time.plusHours(1).toLocalDateTime.toString + ":00"}>
            {wind(time)}
            <temperature unit="celsius" value={temperature(time)}/>
          </time>)}
        </tabular>
      </forecast>
    </weatherdata>
  }

  /** Colder in winter and at night: a yearly and a daily wave. */
  private def temperature(time: ZonedDateTime): String = {
    val year = math.sin(2 * math.Pi * (time.getDayOfYear - 110) / 365.0)
    val day = math.sin(2 * math.Pi * (time.getHour - 9) / 24.0)
    f"${4 + 10 * year + 3 * day}%.1f".replace(',', '.')
  }

  private def wind(time: ZonedDateTime): xml.NodeSeq = {
    val degrees = time.getHour * 15
    val code = Seq("N", "NE", "E", "SE", "S", "SW", "W", "NW")((degrees + 22) / 45 % 8)
    <windDirection deg={degrees + ".0"} code={code}/> <windSpeed mps={(2 + time.getHour % 5) + ".0"} name="Breeze"/>
  }
}
