/*
 * Implements Yr by fetching the XML once per call and reading both the current observation and the
 * forecasts from that single document. The observed temperature is reported for the from hour, and
 * forecasts fill in the later hours.
 */
package no.valbefen.profeten.yr

import java.util.{TreeMap => jTreeMap}
import javax.xml.parsers.SAXParserFactory

import no.valbefen.profeten.api.{LocalDateHour, Yr}

import scala.collection.JavaConverters._
import scala.xml.XML

class YrImpl extends Yr{

  import WeatherTypes._
  import YrClient._

  // Parser that refuses DOCTYPE declarations, so no external entities are resolved
  private def xmlLoader = {
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    XML.withSAXParser(factory.newSAXParser())
  }

  override def getPredictedTemperature(from: LocalDateHour, to: LocalDateHour): java.util.Map[LocalDateHour, java.lang.Double] = {
    val xml = executeGetYrDataAndHandle(xmlLoader.loadString)
    val observation = parseCurrentObservation(xml)
    // The observation goes first under from; forecasts that isSame matches against from are
    // dropped, so the observed value is kept for that hour.
    val all = (from, observation.temperature.value) :: parseForecast(xml).
      map(forecast => (forecast.time, forecast.temperature.value)).
      filter(timeAndTemp => not(isSame(timeAndTemp._1))(from)).
      filter(timeAndTemp => isWithin(from, to)(timeAndTemp._1))

    // A TreeMap keeps the hours in key order for Java callers.
    new jTreeMap[LocalDateHour, java.lang.Double](all.toMap.mapValues(Double.box).asJava)
  }
}
