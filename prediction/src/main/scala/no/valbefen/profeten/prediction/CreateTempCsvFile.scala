/*
 * Exports each stored hour that has both a measured temperature and a measured usage as one CSV
 * row, then returns the latest hour among all stored records, including incomplete ones. create
 * loads every record keyed by hour, builds six doubles per complete hour, writes them with
 * printToCsvFile and finally calls findLastMeasuredTime.
 */
package no.valbefen.profeten.prediction

import java.io.{File, FileWriter, PrintWriter}
import java.time.{LocalDateTime, ZoneOffset}
import java.util.Locale

import no.valbefen.profeten.api.{LocalDateHour, TempAndUsageDao}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

object CreateTempCsvFile {

  private val logger = LoggerFactory.getLogger("CreateTempCsvFile")

  def create(tempAndUsageDao: TempAndUsageDao, tempdata: String): LocalDateHour = {
    // toMap keeps only the last record when two records share an hour.
    val all = tempAndUsageDao.getAll(Integer.MAX_VALUE).asScala.toList.map(tu => tu.getLocalDateHour -> tu).toMap
    // Row order follows the map's key iteration, not time order.
    val allValues = all.keys.filter(key => { val tu = all(key); tu.getMeasuredTemp != null && tu.getMeasuredUsage != null}).map(key => {
      val tu = all(key)
      val previous = all.get(tu.getLocalDateHour.plusDays(-1))
      // Without a measured temperature for the same hour the day before, the temperature change
      // column is 0.
      val previousTemp = if (previous.isDefined && previous.get.getMeasuredTemp != null) previous.get.getMeasuredTemp else tu.getMeasuredTemp
      // A missing previous-day usage is written as 0.
      val previousUsage = if (previous.isDefined && previous.get.getMeasuredUsage != null) previous.get.getMeasuredUsage.doubleValue() else 0

      val dateHour = tu.getLocalDateHour
      List(
        tu.getMeasuredUsage.doubleValue,
        tu.getMeasuredTemp.toDouble,
        dateHour.hour.toDouble,
        dateHour.getDate.getDayOfWeek.getValue.toDouble,
        tu.getMeasuredTemp - previousTemp.toDouble,
        previousUsage
      )
    }).toList

    val header = "usage,temp,hour,dayOfWeek,prevTemp,previousUsage"

    printToCsvFile(tempdata, allValues, header)

    findLastMeasuredTime(all.keys)
  }

  private def printToCsvFile(tempdata: String, items: List[List[Double]], header: String): Unit = {
    val targetDir = new File(tempdata + "/data4deeplearning")
    targetDir.mkdirs()

    val targetFile = new File(targetDir, "weather-and-usage.csv")
    logger.info("Writes all weather and usage data to " + targetFile.getAbsolutePath)

    // FileWriter without append truncates, so each call replaces the previous file.
    val pw = new PrintWriter(new FileWriter(targetFile))
    pw.println(header)
    items.foreach(params => {
      // Locale.US keeps the decimal point a dot, so commas only separate fields, one field for each
      // header column.
      pw.println(params.map(p => String.format(Locale.US, "%f", p.asInstanceOf[Object])).mkString(","))
    })
    pw.close
  }

  private def findLastMeasuredTime(allLocalDateHours: Iterable[LocalDateHour]): LocalDateHour = {
    // Every hour is converted with the same offset, so comparing epoch seconds orders them
    // chronologically.
    implicit val localDateTimeOrdering: Ordering[LocalDateTime] = Ordering.by(_.toEpochSecond(ZoneOffset.UTC))
    // With no records at all, max throws instead of returning an hour.
    val lastMeasuredTime = allLocalDateHours.map(_.atStart()).max
    LocalDateHour.of(lastMeasuredTime)
  }

}
