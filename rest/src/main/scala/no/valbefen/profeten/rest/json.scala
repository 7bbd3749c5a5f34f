/*
 * Row shapes returned by the REST endpoints, where period holds epoch milliseconds and a missing
 * reading is None.
 */
package no.valbefen.profeten.rest


case class PeriodData(year:Int, month:Int, day:Int, hour:Int)

case class UsageData(period:Long, predictedUsage:Option[Double], measuredUsage:Option[Double])

case class WeatherData(period:Long, predictedTemp:Option[Double], measuredTemp:Option[Double])
