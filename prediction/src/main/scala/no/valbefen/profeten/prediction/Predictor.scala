package no.valbefen.profeten.prediction

import java.io.ByteArrayInputStream

import no.valbefen.profeten.api.ModelAndNormalizer
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize
import org.nd4j.linalg.factory.Nd4j

class Predictor(modelAndNormalizer: ModelAndNormalizer) {
  val model: MultiLayerNetwork = ModelSerializer.restoreMultiLayerNetwork(new ByteArrayInputStream(modelAndNormalizer.getModel))
  val normalizer: NormalizerStandardize = NormalizerStandardizeSerializer2.restore(
    new ByteArrayInputStream(modelAndNormalizer.getNormalizer))

  def predict(temp: Double, timeOfDay: Double, dayOfWeek: Double, prevTemp: Double, prevUsage: Double): Double = {
    // Column order must match what the normalizer and network were fitted on: the CSV's columns
    // less the label, where the temperature column is the change since the day before.
    val input = Array(temp, timeOfDay, dayOfWeek, temp - prevTemp, prevUsage)
    val inputArray = Nd4j.create(input, Array(1, input.length))
    printf(s"Estimating $inputArray; ")

    // Standardizes inputArray in place, so the model receives normalized values.
    normalizer.transform(inputArray)
    printf(s"Normalized: $inputArray; ")

    val result = model.output(inputArray, false)

    printf(s"Estimate (transformed): $temp: ${result.getRow(0)}; ")

    // Reverts the output to label scale in place before the value is read.
    normalizer.revertLabels(result)

    printf(s"${result.getRow(0)}\n");

    result.getRow(0).getDouble(0)
  }
}
