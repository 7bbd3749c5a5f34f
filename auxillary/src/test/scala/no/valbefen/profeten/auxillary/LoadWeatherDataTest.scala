/*
 * Checks that LoadWeatherData reads the CSV in the data directory's weather folder and stores each
 * reading as measured temperature for the hours around it, using a freshly migrated test schema.
 */
package no.valbefen.profeten.auxillary

import java.nio.file.Files
import java.time.LocalDateTime

import no.valbefen.profeten.api.LocalDateHour
import no.valbefen.profeten.database.DatabaseSchema
import no.valbefen.profeten.database.dao.TempAndUsageDaoImpl
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class LoadWeatherDataTest {

  @Test
  def storesEachReadingForTheSevenHoursAroundItWhereNoReadingIsNearer(): Unit = {
    val schema = DatabaseSchema.createForTest()
    schema.cleanAndMigrateWithTestdata()
    val dao = new TempAndUsageDaoImpl(schema)
    val data = Files.createTempDirectory("data")
    Files.createDirectory(data.resolve("weather"))
    // Builds one row in which the fifth column holds the timestamp and the twelfth holds the
    // temperature; the other columns are filler.
    def line(time: String, temp: String) = (Seq("s", "18700", "Oslo", "x", time) ++ Seq.fill(6)("0") ++ Seq(temp, "z")).mkString(",")
    Files.write(data.resolve("weather/weather.csv"),
      Seq(line("01-03-2017T12:00:00", "-3.5"), line("01-03-2017T15:00:00", "-1.0"), line("10-03-2017T06:30:00", "2.5")).asJava)

    LoadWeatherData.loadWeatherData(data.toString, dao)

    val stored = dao.getAll(100).asScala.map(t => t.getLocalDateHour -> t.getMeasuredTemp.doubleValue).toMap
    // Each hour goes to the nearer reading: 13:00 to the 12:00 reading and 14:00 to the 15:00 one,
    // while the lone 06:30 reading covers 03:00 to 09:00.
    val expected = (9 to 13).map(h => LocalDateHour.of(LocalDateTime.of(2017, 3, 1, h, 0)) -> -3.5) ++
      (14 to 18).map(h => LocalDateHour.of(LocalDateTime.of(2017, 3, 1, h, 0)) -> -1.0) ++
      (3 to 9).map(h => LocalDateHour.of(LocalDateTime.of(2017, 3, 10, h, 0)) -> 2.5)
    assertEquals(expected.toMap, stored)
  }
}
