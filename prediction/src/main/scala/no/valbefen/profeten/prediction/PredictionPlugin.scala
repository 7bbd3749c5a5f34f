/*
 * Builds one Prediction from the configured tempdata value and the injected DAO, then exports it
 * for other plugins.
 */
package no.valbefen.profeten.prediction

import no.valbefen.profeten.api.{Prediction, TempAndUsageDao}
import org.kantega.reststop.api.{Config, Export, Plugin}

@Plugin
class PredictionPlugin(@Config tempdata: String, tempAndUsageDao: TempAndUsageDao) {
  @Export val predictionService: Prediction = new PredictionImpl(tempAndUsageDao, tempdata)
}
