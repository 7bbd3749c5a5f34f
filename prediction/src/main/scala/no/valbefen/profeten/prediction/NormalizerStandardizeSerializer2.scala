package no.valbefen.profeten.prediction

import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize
import java.io.{DataInputStream, IOException, InputStream}

import org.nd4j.linalg.dataset.api.preprocessor.serializer.NormalizerStandardizeSerializer
import org.nd4j.linalg.factory.Nd4j

/**
  * This is helper class for [[NormalizerStandardize]] de/serialization, that implements Normalizer de/serialization for ND4J models, using Java Data streams
  */
object NormalizerStandardizeSerializer2 extends NormalizerStandardizeSerializer {
  /**
    * Restore a normalizer from an input stream
    *
    * @param stream input stream to restore from
    * @return the restored normalizer
    */
  def restore(stream: InputStream): NormalizerStandardize = {
    var dis: DataInputStream = null
    try {
      dis = new DataInputStream(stream)
      // Fields must be read in the order they were written: label flag, feature mean, feature std,
      // then label stats only when the flag is set. Reordering misreads the stream.
      val fitLabels = dis.readBoolean()
      val mean = Nd4j.read(dis)
      val std = Nd4j.read(dis)
      val result = new NormalizerStandardize(mean, std)
      result.fitLabel(fitLabels)
      if (fitLabels) {
        val labelMean = Nd4j.read(dis)
        val labelStd = Nd4j.read(dis)
        result.setLabelStats(labelMean, labelStd)
      }
      result
    } catch {
      // I/O failures are rethrown as unchecked exceptions, so callers need not handle IOException.
      case e: IOException =>
        throw new RuntimeException(e)
    }
  }
}
