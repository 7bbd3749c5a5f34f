/*
 * Converts instants into UTC date-hour values and builds comparison predicates over them, which
 * and, or and not combine into an inclusive range check. An implicit wrapper adds a lazily built
 * stream of successive hours. The case classes hold wind, temperature, station, observation and
 * forecast values, with observations and forecasts keyed by a date-hour.
 */
package no.valbefen.profeten.yr

import no.valbefen.profeten.api
import no.valbefen.profeten.api.LocalDateHour

import java.time.{Instant, LocalDate, LocalDateTime, OffsetDateTime, ZoneOffset}

object WeatherTypes {

  /**
   * Reads the instant at the UTC offset, so date and hour are UTC ones; minutes and seconds are
   * dropped, e.g. 23:45 UTC gives hour 23.
   */
  def dateHourFromInstant(instant: Instant): LocalDateHour = {
    val offsetDateTime: OffsetDateTime = instant.atOffset(ZoneOffset.UTC)
    val localDateTime: LocalDateTime = offsetDateTime.toLocalDateTime
    val localDate: LocalDate = localDateTime.toLocalDate
    val localHour: Int = localDateTime.getHour
    LocalDateHour.of(localDate, localHour)
  }

  def isWithin(from: LocalDateHour, to: LocalDateHour): LocalDateHour => Boolean =
    // Both ends are inclusive, because isBefore negates isAfter and so also accepts an hour equal
    // to to.
    and(or(isSame(from), isAfter(from)), isBefore(to))

  def and[A](f: A => Boolean, g: A => Boolean): A => Boolean =
    a => f(a) && g(a)

  def or[A](f: A => Boolean, g: A => Boolean): A => Boolean =
    a => f(a) || g(a)

  def not[A](f: A => Boolean): A => Boolean =
    a => !f(a)

  def isSame(other: api.LocalDateHour): api.LocalDateHour => Boolean = (test: api.LocalDateHour) =>
    test.getDate.isEqual(other.getDate) &&
      test.getHour == other.getHour

  def isAfter(other: api.LocalDateHour): api.LocalDateHour => Boolean = (test: api.LocalDateHour) =>
    test.getDate.isAfter(other.getDate) ||
      (test.getDate.isEqual(other.getDate) &&
        test.getHour > other.getHour)

  /**
   * Also true for an hour equal to other, not only earlier ones.
   */
  def isBefore(other: api.LocalDateHour): api.LocalDateHour => Boolean = not(isAfter(other))

  implicit class LocalDateHourWrapper(localDateHour: LocalDateHour) {

    // Lazy stream of hours from this one up to and including last
    def until(last: LocalDateHour): Stream[LocalDateHour] = {
      // The start is always emitted, even when it is already after last; e.g. hour 10 until 12
      // yields 10, 11, 12 and stops when 13 fails the check.
      localDateHour #:: (if(isBefore(last)(localDateHour.next())) {
         localDateHour.next() until last
      } else Stream.empty)

    }

  }

}

case class Direction(degrees: Int, code: String)

object Direction {
  /**
   * Scala's % keeps the sign, so 370 becomes 10 but -90 stays -90.
   */
  def check(degs: Int, code: String) = new Direction(degs % 360, code)
}
case class WindSpeed(mps: Double, code: String)
case class Temperature(value: Double)
case class Wind(speed: WindSpeed, direction: Direction)

case class Watherstation(id: String)
case class WeatherObservation(
                               time: LocalDateHour,
                               temperature: Temperature,
                               wind: Wind
                             )

case class Forecast(
                     time: LocalDateHour,
                     wind: Wind,
                     temperature: Temperature

                   )
