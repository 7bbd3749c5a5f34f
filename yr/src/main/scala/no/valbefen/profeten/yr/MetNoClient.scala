/*
 * Generates hourly synthetic weather observations for a time span, and provides a curried helper
 * for folding readings into a sorted map.
 */
package no.valbefen.profeten.yr

import java.lang.Double
import java.util.concurrent.ConcurrentSkipListMap

import no.valbefen.profeten.api.LocalDateHour
import no.valbefen.profeten.yr.WeatherTypes._


object MetNoClient {

  def executeGetMetDataFor[A](from: LocalDateHour, to: LocalDateHour): Stream[WeatherObservation] = {
    // Synthetic observations derived from month and hour
    from until to map { ldh => WeatherObservation(ldh ,
      Temperature(10-scala.math.abs(6 - ldh.date.getMonthValue) * 2 + ldh.hour / 5 ),
      Wind(WindSpeed(1.0, ""), Direction(0, "N")))
    }
  }

  /**
   * Mutates and returns the same map, so it can serve as a foldLeft step.
   */
  def add(key: LocalDateHour, observation: Double): ConcurrentSkipListMap[LocalDateHour, Double] => ConcurrentSkipListMap[LocalDateHour, Double] = {
    map: ConcurrentSkipListMap[LocalDateHour, Double] => {
      map.put(key, observation)
      map
    }
  }
}
