/*
 * Predicts hourly usage from a stored model and retrains that model when needed, using the DAO as
 * shared store. predictUsage loads the latest model, reads each requested hour's row and the row
 * one day earlier, and writes back a prediction from temperature, hour, day of week and the
 * previous day's temperature and usage. buildModel retrains only when no model exists or the model
 * is older than the newest measured usage.
 */
package no.valbefen.profeten.prediction

import java.util.Optional

import no.valbefen.profeten.api.{LocalDateHour, ModelAndNormalizer, Prediction, TempAndUsage, TempAndUsageDao}
import org.slf4j.LoggerFactory

class PredictionImpl(tempAndUsageDao: TempAndUsageDao, tempdata: String) extends Prediction {

  private val logger = LoggerFactory.getLogger(classOf[PredictionImpl])

  import scala.collection.JavaConverters._
  override def predictUsage(dateHours: java.util.List[LocalDateHour]): Unit = {
    val lastModel = tempAndUsageDao.getLastModel
    // With no stored model, no hour gets a prediction and nothing is written.
    if(lastModel.isPresent) {
      val predictor = new Predictor(lastModel.get())
      dateHours.asScala.toList.foreach(time => {
        val tempAndUsage = tempAndUsageDao.get(time)
        val prevTempAndUsage = tempAndUsageDao.get(time.plusDays(-1))
        val temp = tempAndUsage.getPredictedTemp
        val prevTemp = previousTemp(tempAndUsage, prevTempAndUsage)
        val prevUsage = previousUsage(prevTempAndUsage)
        val prediction = predictor.predict(temp, time.hour, time.date.getDayOfWeek.getValue, prevTemp, prevUsage)
        tempAndUsageDao.upsertPredictedUsage(time, prediction)
      })
    }
  }

  /**
   * Measured usage wins over predicted; if both are null, 0.0 is used.
   */
  private def previousUsage(prevTempAndUsage: TempAndUsage) = {
    if (prevTempAndUsage.getMeasuredUsage == null)
      if (prevTempAndUsage.getPredictedUsage == null) java.lang.Double.valueOf(0.0) else prevTempAndUsage.getPredictedUsage
    else prevTempAndUsage.getMeasuredUsage
  }

  /**
   * Falls back from measured to predicted previous-day temperature, then to this hour's own
   * predicted temperature.
   */
  private def previousTemp(tempAndUsage: TempAndUsage, prevTempAndUsage: TempAndUsage) = {
    if (prevTempAndUsage.getMeasuredTemp == null)
      if (prevTempAndUsage.getPredictedTemp == null) tempAndUsage.getPredictedTemp else prevTempAndUsage.getPredictedTemp
    else prevTempAndUsage.getMeasuredTemp
  }

  override def buildModel(): Unit = {
    val lastModel = tempAndUsageDao.getLastModel
    val mostRecentMeasuredUsage = tempAndUsageDao.mostRecentMeasuredUsage()

    val noModel: Boolean = !lastModel.isPresent()
    val oldModel = lastModel.isPresent() && isOlderThanLastMeasuredData(lastModel.get(), mostRecentMeasuredUsage)

    if(noModel) {
      logger.info("No model present in database")
    }
    if(oldModel) {
      logger.info("Model in database is old")
    }
    if(noModel || oldModel) {
      logger.info("Creates a new model")
      // The CSV must exist under tempdata before training reads it; the returned time is stored
      // with the model for later age checks.
      val lastMeasuredTime = CreateTempCsvFile.create(tempAndUsageDao, tempdata)
      Dl4jModel.buildModel(tempdata, tempAndUsageDao, lastMeasuredTime)
    }
  }

  /**
   * Without any measured usage this is false, so an existing model is kept.
   */
  private def isOlderThanLastMeasuredData(lastModel: ModelAndNormalizer, mostRecentMeasuredUsage: Optional[TempAndUsage]) = {
    mostRecentMeasuredUsage.isPresent() && lastModel.getLastMeasurementTime.isBefore(mostRecentMeasuredUsage.get().getLocalDateHour())
  }
}
