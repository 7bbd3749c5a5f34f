/*
 * Tests PredictionImpl against a shared DAO that the companion's @BeforeClass seeds with four
 * weeks of hourly measured temperature and usage plus one built model. It also tests
 * CreateTempCsvFile against separate empty in-memory databases. Model outputs are not fixed
 * numbers, so the tests compare predicted usage between hours rather than against exact values.
 */
package no.valbefen.profeten.prediction

import java.nio.file.Files
import java.time.LocalDateTime

import no.valbefen.profeten.api.LocalDateHour
import no.valbefen.profeten.database.DatabaseSchema
import no.valbefen.profeten.database.dao.TempAndUsageDaoImpl
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.collection.JavaConverters._

class PredictionImplTest {
  import PredictionImplTest._

  @Test
  def predictsAFiniteUsageForEachHourAsked(): Unit = {
    // Day 28 after start is the first day past the seeded weeks.
    val hours = (0 until 24).map(h => LocalDateHour.of(start.plusDays(28).plusHours(h)))
    hours.foreach(dao.upsertPredictedTemp(_, 1.0))
    prediction.predictUsage(hours.asJava)
    val usage = hours.map(dao.get(_).getPredictedUsage.doubleValue)
    usage.foreach(u => assertFalse(u.isNaN || u.isInfinite))
    // The rule adds 5 in the working hours.
    assertTrue(usage(12) > usage(3) + 2)
  }

  @Test
  def buildsNoNewModelWhileTheStoredOneIsNotOlderThanTheMeasurements(): Unit = {
    // The model built in @BeforeClass must already exist, and its creation time must stay the same
    // after another buildModel.
    val created = dao.getLastModel.get.getCreated
    prediction.buildModel()
    assertEquals(created, dao.getLastModel.get.getCreated)
  }

  @Test
  def predictsNothingWithoutAModel(): Unit = {
    // A fresh database has no model, so the hour's predicted usage stays null and nothing is
    // thrown.
    val empty = emptyDao("nomodel")
    val hour = LocalDateHour.of(start)
    empty.upsertPredictedTemp(hour, 1.0)
    new PredictionImpl(empty, "unused").predictUsage(List(hour).asJava)
    assertNull(empty.get(hour).getPredictedUsage)
  }

  @Test
  def writesAFieldForEachHeaderColumnAndNoChangeWithoutTheDayBeforesTemperature(): Unit = {
    val csvDao = emptyDao("csv")
    val hour = LocalDateHour.of(start)
    csvDao.upsertMeasuredUsage(hour.plusDays(-1), 7.0)
    csvDao.upsertMeasuredUsage(hour, 9.0)
    csvDao.upsertMeasuredTemp(hour, -4.0)
    val folder = Files.createTempDirectory("csv")
    CreateTempCsvFile.create(csvDao, folder.toString)
    // Traced row: usage 9, temp -4, hour 0, dayOfWeek 1 for Monday 2 January 2017, prevTemp 0
    // because the day before has no temperature, and previousUsage 7 from the day before.
    assertEquals(Seq("usage,temp,hour,dayOfWeek,prevTemp,previousUsage", "9.000000,-4.000000,0.000000,1.000000,0.000000,7.000000"),
      Files.readAllLines(folder.resolve("data4deeplearning/weather-and-usage.csv")).asScala)
  }

  @Test
  def fallsBackToThePreviousDaysMeasuredThenPredictedValues(): Unit = {
    // Fields in order: the day before's measured usage, predicted usage, measured temperature and
    // predicted temperature.
    type Row = (Option[Double], Option[Double], Option[Double], Option[Double])
    // Each case is an hour a week apart, before the measurements (so no newer model is due), with
    // the day before holding measured usage, predicted usage, measured and predicted temperature.
    val cases: Seq[Row] = Seq(
      (Some(30), Some(5), None, None), (Some(30), None, None, None), (None, Some(30), None, None),
      (None, None, None, None), (Some(0), None, None, None),
      (None, None, Some(-8), Some(5)), (None, None, Some(-8), None), (None, None, None, Some(-8)),
      (None, None, Some(1), None))
    // Steps of whole weeks keep the hour of day and the weekday equal across cases, so mainly the
    // day-before values differ.
    val hours = cases.indices.map(i => LocalDateHour.of(start.minusDays(100 + 7 * i)))
    hours.zip(cases).foreach { case (hour, (measuredUsage, predictedUsage, measuredTemp, predictedTemp)) =>
      val before = hour.plusDays(-1)
      dao.upsertPredictedTemp(hour, 1.0)
      measuredUsage.foreach(dao.upsertMeasuredUsage(before, _))
      predictedUsage.foreach(dao.upsertPredictedUsage(before, _))
      measuredTemp.foreach(dao.upsertMeasuredTemp(before, _))
      predictedTemp.foreach(dao.upsertPredictedTemp(before, _))
    }
    prediction.predictUsage(hours.asJava)
    val p = hours.map(dao.get(_).getPredictedUsage.doubleValue)

    // Cases 0 to 2 match case 1, where measured 30 stands alone: measured usage beats predicted
    // usage, and predicted usage is used when measured usage is missing.
    assertEquals(Seq(p(1), p(1)), Seq(p(0), p(2)))
    assertEquals("no usage the day before counts as 0", p(4), p(3), 0)
    // Zero usage must differ from 30, which shows the usage fallback really changes the
    // prediction.
    assertNotEquals(p(1), p(4), 0.01)
    // Temperature follows the same order: measured -8 beats predicted 5, and predicted -8 stands
    // in when no measured value exists.
    assertEquals(Seq(p(6), p(6)), Seq(p(5), p(7)))
    assertEquals("no temperature the day before counts as the hour's own", p(8), p(3), 0)
    assertNotEquals(p(6), p(8), 0.01)
  }
}

object PredictionImplTest {
  val start = LocalDateTime.of(2017, 1, 2, 0, 0)
  val dao: TempAndUsageDaoImpl = {
    val schema = DatabaseSchema.createForTest()
    schema.cleanAndMigrateWithTestdata()
    new TempAndUsageDaoImpl(schema)
  }
  val prediction = new PredictionImpl(dao, Files.createTempDirectory("tempdata").toString)

  def emptyDao(name: String): TempAndUsageDaoImpl = {
    // Each name gets its own in-memory H2 database, migrated without test data.
    val schema = DatabaseSchema.create(s"jdbc:h2:mem:$name", "sa", "")
    schema.migrate()
    new TempAndUsageDaoImpl(schema)
  }

  @BeforeClass
  def fourWeeksOfMeasurementsAndAModel(): Unit = {
    (0 until 24 * 28).map(start.plusHours(_)).foreach { time =>
      // The temperature mixes a sine over the day of year with a cosine over the hour; at noon the
      // cosine is -1, which adds 3. Usage is 20 minus the temperature, plus 5 from 08:00 to 16:00.
      val temp = 5 * math.sin(time.getDayOfYear / 3.0) - 3 * math.cos(time.getHour * math.Pi / 12)
      dao.upsertMeasuredTemp(LocalDateHour.of(time), temp)
      dao.upsertMeasuredUsage(LocalDateHour.of(time), 20 - temp + (if (time.getHour > 7 && time.getHour < 17) 5 else 0))
    }
    prediction.buildModel()
  }
}
