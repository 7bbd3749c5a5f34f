/*
 * Fetches hourly weather XML over HTTP and turns it into a current observation and a list of
 * hourly forecasts. The host comes from the system property yr.host, falling back to a fixed host
 * and port. executeGetYrDataAndHandle runs the GET and passes the body text to a caller-supplied
 * parser. Its result feeds parseCurrentObservation and parseForecast, which both read the same
 * NodeSeq.
 */
package no.valbefen.profeten.yr

import java.time.Instant._

import org.apache.http.client.fluent.{Request, Response}

import scala.util.Try
import scala.xml._

object YrClient {
  type \/[A,B] = scala.Either[A,B]
  val host = sys.props.getOrElse("yr.host", "www.yr.no:80")
  val search = "/place/Norway/Nord-Trøndelag/Steinkjer/Steinkjer"
  val xmlPostfix = "/varsel_time_for_time.xml"

  /**
   * The host value carries its own port, so it is placed straight after the scheme with no
   * separator added.
   */
  def getYrData: Request = Request.Get("http://" + host + search + xmlPostfix)

  /**
   * Blocks until the body is read; the fluent returnContent throws HttpResponseException for
   * status codes of 300 and above, so f only sees successful bodies.
   */
  def executeGetYrDataAndHandle[A](f: String => A): A ={
    val response: Response = getYrData.execute()
    f(response.returnContent().asString())
  }

  /**
   * Returns the Right value, or throws the exception that e builds from the Left message.
   */
  def rightOrThrow[T](either: \/[String, T], e: (String) => Exception) = {
    if (either.isRight)
      either.right.get
    else throw e(either.left.get)
  }

  def parseCurrentObservation: (NodeSeq) => WeatherObservation = { xml =>
    val stations = xml \\ "weatherdata" \ "observations" \ "weatherstation"
    // Only the observation station with number 71000 is used
    val parsedStations = stations.filter(_ \@ "stno" == "71000").map(n =>{
      val time = parse(n \ "temperature" \@ "time") //2015-01-08T16:00:00Z
      val tempValue = n \ "temperature" \@ "value"
      val windSpeedMps = n \ "windSpeed" \@ "mps"
      val windSpeedCode = n \ "windSpeed" \@ "name"
      val windDirectionDeg = n \ "windDirection" \@ "deg"
      val windDirectionCode = n \ "windDirection" \@ "code"
      // A missing or non-numeric wind speed or direction falls back to zero with an empty code,
      // but a bad temperature still throws NumberFormatException.
      val windSpeed = Try(WindSpeed(windSpeedMps.toDouble, windSpeedCode)) getOrElse WindSpeed(0, "")
      val windDirection = Try(Direction.check(windDirectionDeg.toDouble.toInt, windDirectionCode)) getOrElse Direction(0, "")
      val temp = Temperature(tempValue.toDouble)
      WeatherObservation(WeatherTypes.dateHourFromInstant(time), temp, Wind(windSpeed,windDirection))

    })

    // Throws NoSuchElementException when no station 71000 is present; extra matches are ignored.
    parsedStations.head
  }

  def parseForecast: (NodeSeq) => List[Forecast] = { xml =>
    val forecastsXml = xml \\ "weatherdata" \ "forecast" \ "tabular" \ "time"
    val parsedStations = forecastsXml.map(n =>{
      // "from" has no zone, so a zone letter is appended to parse it as UTC, e.g.
      // 2015-01-08T16:00:00 becomes 2015-01-08T16:00:00z.
      val time = parse(n \@ "from" + "z") //2015-01-08T16:00:00Z
      val tempValue = n \ "temperature" \@ "value"
      val windSpeedMps = n \ "windSpeed" \@ "mps"
      val windSpeedCode = n \ "windSpeed" \@ "name"
      val windDirectionDeg = n \ "windDirection" \@ "deg"
      val windDirectionCode = n \ "windDirection" \@ "code"
      // Unlike the observation, there is no fallback here: one malformed time entry fails the
      // whole forecast list.
      val windSpeed = WindSpeed(windSpeedMps.toDouble, windSpeedCode)
      val windDirection = Direction.check(windDirectionDeg.toDouble.toInt, windDirectionCode)
      val temp = Temperature(tempValue.toDouble)
      Forecast(WeatherTypes.dateHourFromInstant(time), Wind(windSpeed,windDirection), temp)
    })

    parsedStations.toList
  }
}
