package no.valbefen.profeten.prediction

import java.io.{ByteArrayOutputStream, File}
import java.util

import no.valbefen.profeten.api.{LocalDateHour, TempAndUsageDao}
import org.datavec.api.io.converters.SelfWritableConverter
import org.datavec.api.records.reader.impl.csv.CSVRecordReader
import org.datavec.api.split.FileSplit
import org.deeplearning4j.datasets.datavec.RecordReaderDataSetIterator
import org.deeplearning4j.datasets.iterator.impl.ListDataSetIterator
import org.deeplearning4j.nn.api.OptimizationAlgorithm
import org.deeplearning4j.nn.conf.layers.{DenseLayer, OutputLayer}
import org.deeplearning4j.nn.conf.{NeuralNetConfiguration, Updater}
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork
import org.deeplearning4j.nn.weights.WeightInit
import org.deeplearning4j.util.ModelSerializer
import org.nd4j.linalg.activations.Activation
import org.nd4j.linalg.dataset.DataSet
import org.nd4j.linalg.dataset.api.iterator.DataSetIterator
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize
import org.nd4j.linalg.dataset.api.preprocessor.serializer.NormalizerStandardizeSerializer
import org.nd4j.linalg.factory.Nd4j
import org.nd4j.linalg.lossfunctions.LossFunctions
import org.nd4j.linalg.ops.transforms.Transforms

/**
  * Creates a model that predicts heating based on temperature.
  */
object Dl4jModel {

  def buildModel(data: String, tempAndUsageDao: TempAndUsageDao, lastMeasuredTime: LocalDateHour): Unit = {

    //Random number generator seed, for reproducability
    val SEED = 12345
    new util.Random(SEED)

    //Load the data into memory then hand over to a DataSetIterator:
    val iterator = csvData(data, 0)

    // csvData uses a batch size of 3000, so this single next() returns at most the first 3000 rows
    // as one DataSet. Any rows beyond that are not trained on.
    val allData = iterator.next()
    printf(s"\nData loaded (record 1-3)\n${allData.get(Array(1, 2, 3))}\n")

    //Standardize temperature and power usage (mean/stdev)
    val normalizer = new NormalizerStandardize()
    // fitLabel(true) also collects label mean/stdev. evaluateMse and later predictions need these
    // to turn network output back into usage units.
    normalizer.fitLabel(true) //Collect the statistics (mean/stdev) from the training data. This does not modify the input data
    normalizer.fit(allData)
    // Must come after fit. transform changes allData in place, which is why the two printouts
    // differ.
    normalizer.transform(allData) //Apply normalization to the training data

    printf(s"\nData after normalization (record 1-3)\n${allData.get(Array(1, 2, 3))}\n")

    // Feature count is read from the first example. With the label at column 0, this is the CSV
    // column count minus one.
    val numberOfFeatures = allData.get(0).getFeatures.length()
    val model = createNet(numberOfFeatures)

    // Shuffling before the split keeps the test set from being just the last rows of the file. The
    // fixed seed makes the split repeatable.
    allData.shuffle(SEED)
    // For example, 3000 rows give 2100 training and 900 test examples.
    val testAndTrain = allData.splitTestAndTrain(0.70) //Use 70% of data for training

    println("Fitting model")
    val epochs = 10
    (0 to epochs).foreach(i => {
      model.fit(testAndTrain.getTrain)
      val mse = evaluateMse(testAndTrain.getTest, normalizer, model)
      printf(s"Completed Epoch $i, MSE: $mse\n")
    })
    // The normalizer is stored with the model because inputs at prediction time must be scaled
    // with the same mean/stdev used here.
    saveModel(tempAndUsageDao, model, normalizer, lastMeasuredTime)
  }

  def saveModel(tempAndUsageDao: TempAndUsageDao, model: org.deeplearning4j.nn.api.Model, normalizer: NormalizerStandardize, lastMeasuredTime: LocalDateHour): Unit = {
    val modelBytes = new ByteArrayOutputStream()
    // false leaves out the updater state, so the bytes hold the network configuration and weights
    // only.
    ModelSerializer.writeModel(model, modelBytes, false)

    val normalizerBytes = new ByteArrayOutputStream()
    NormalizerStandardizeSerializer.write(normalizer, normalizerBytes)
    val modelasBytes = modelBytes.toByteArray
    println("MODEL SIZE AFTER BUILD " + modelasBytes.length)

    tempAndUsageDao.addModel(lastMeasuredTime, modelasBytes, normalizerBytes.toByteArray)

  }

  def predict(): Unit = {
  }

  /**
    * Evaluates the root of the mean squared error of the data set, on the provided network
    * @param dataset Data set to evaluate on
    * @param normalizer Normalizer used to re-scale the labels back to the original scale
    * @return root of the MSE
    */
  private def evaluateMse(dataset: DataSet, normalizer: NormalizerStandardize, model: MultiLayerNetwork) = {
    // dup because revertLabels works in place. Without the copy, the test set's labels would be
    // rescaled again on every epoch.
    val labels = dataset.getLabels.dup //Labels: as provided in the dataset
    val output = model.output(dataset.getFeatureMatrix) //Predictions: network output
    // Both output and labels are reverted, so the error is in original usage units rather than
    // standardized ones.
    normalizer.revertLabels(output)
    normalizer.revertLabels(labels)
    val residuals = Transforms.abs(output.sub(labels))
    val residualsSquared = residuals.mul(residuals)
    Math.sqrt(residualsSquared.meanNumber.doubleValue)
  }

  /**
    *
    * @param numInput Number of input features to the network
    * @return a multilayer perceptron suitable for regression problems
    */
  def createNet(numInput: Int) : MultiLayerNetwork = {
    val SEED = 12345
    val numOutputs = 1
    val nHidden = 10
    // Iterations per fit call: each epoch in buildModel performs 500 updates on the training
    // split.
    val iterations = 500
    val learningRate = 0.01

    val denseLayer = new DenseLayer.Builder()
      .nIn(numInput)
      .nOut(nHidden)
      .activation(Activation.SIGMOID)
      .build()
    val hidden_1 = new DenseLayer.Builder()
      .nIn(nHidden)
      .nOut(nHidden)
      .activation(Activation.TANH)
      .build()
    val hidden_2 = new DenseLayer.Builder()
      .nIn(nHidden)
      .nOut(nHidden)
      .activation(Activation.SIGMOID)
      .build()
    val outputLayer = new OutputLayer.Builder(LossFunctions.LossFunction.MSE)
      .activation(Activation.IDENTITY)
      .nIn(nHidden)
      .nOut(numOutputs).build()

    // Only three layers are wired: numInput -> 10 sigmoid -> 10 tanh -> 1 identity. The identity
    // output leaves the regression value unbounded.
    val conf = new NeuralNetConfiguration.Builder()
      .seed(SEED)
      .iterations(iterations)
      .optimizationAlgo(OptimizationAlgorithm.STOCHASTIC_GRADIENT_DESCENT)
      .learningRate(learningRate)
      .weightInit(WeightInit.XAVIER)
      .updater(Updater.NESTEROVS).momentum(0.9)
      .list()
      .layer(0, denseLayer)
      .layer(1, hidden_1)
      .layer(2, outputLayer)
      .pretrain(false).backprop(true).build()

    val model = new MultiLayerNetwork(conf)
    model.init()
    model
  }

  /**
    * @param data Directory containing our temperature/usage data
    * @return dataset iterator that also splits data into features/labels using labelIndex
    */
  def csvData(data: String, labelIndex: Int) : DataSetIterator = {

    val numLinesToSkip = 1
    val delimiter = ","
    val recordReader = new CSVRecordReader(numLinesToSkip, delimiter)
    // Reads a fixed file under the given directory; numLinesToSkip drops its header line.
    recordReader.initialize(new FileSplit(new File(data + "/data4deeplearning/weather-and-usage.csv")))

    val record = recordReader.nextRecord
    printf(s"Record $record\n")
    // Starts over, header skip included, so the record printed above is trained on too.
    recordReader.reset()

    val batchSize = 3000

    //labelIndex is the index in the csv file
    //How many values to predict? 1 since we have one column of data
    //numPossibleLabels is always1 (out convention)
    val numPossibleLabels = 1
    //Set this to -1 to not use this
    val maxNumBatches = -1

    val regression = true //Model is a regression model

    //Creates an iterator using the SelfWritableConverter. Ie the _label_ (Y) must be part of the data (X)
    new RecordReaderDataSetIterator(recordReader, new SelfWritableConverter(), batchSize, labelIndex, numPossibleLabels, maxNumBatches, regression)
  }

  /**
    * Experimental stuff below, trying out things...
    */
  private def trainingDataForAddition(batchSize: Int, rand: util.Random, nSamples: Int) : DataSetIterator = {
    val MIN_RANGE = -15
    val MAX_RANGE = 15

    val sum = new Array[Double](nSamples)
    val input1 = new Array[Double](nSamples)
    val input2 = new Array[Double](nSamples)
    for (i <- 0 until nSamples) {
      // Uniform in [-15, 15): -15 + 30 * nextDouble.
      input1(i) = MIN_RANGE + (MAX_RANGE - MIN_RANGE) * rand.nextDouble
      input2(i) = MIN_RANGE + (MAX_RANGE - MIN_RANGE) * rand.nextDouble
      sum(i) = input1(i) + input2(i)
    }
    // Shape (nSamples, 1) makes column vectors; hstack joins them into an nSamples x 2 feature
    // matrix.
    val inputNDArray1 = Nd4j.create(input1, Array[Int](nSamples, 1))
    val inputNDArray2 = Nd4j.create(input2, Array[Int](nSamples, 1))
    val inputNDArray = Nd4j.hstack(inputNDArray1, inputNDArray2)
    val outPut = Nd4j.create(sum, Array[Int](nSamples, 1))
    val dataSet = new DataSet(inputNDArray, outPut)
    // asList gives one DataSet per row, so the examples can be shuffled with the given rand.
    val listDs = dataSet.asList
    util.Collections.shuffle(listDs, rand)
    return new ListDataSetIterator(listDs, batchSize)
  }

  private def simulatedTemperatureData(batchSize: Int, rand: util.Random, nSamples: Int) : DataSetIterator = {
    val MIN_RANGE = -15
    val MAX_RANGE = 15

    val usage = new Array[Double](nSamples)
    val temperature = new Array[Double](nSamples)
    for (i <- 0 until nSamples) {
      temperature(i) = MIN_RANGE + (MAX_RANGE - MIN_RANGE) * rand.nextDouble
      // Linear target falling as temperature rises: -5 gives (15 - -5) * 500 = 10000, and 15 gives
      // 0.
      usage(i) = (15 - temperature(i)) * 500
    }
    val tempNDArray = Nd4j.create(temperature, Array[Int](nSamples, 1))
    val usageNDArray = Nd4j.create(usage, Array[Int](nSamples, 1))
    val dataSet = new DataSet(tempNDArray, usageNDArray)
    val listDs = dataSet.asList
    util.Collections.shuffle(listDs, rand)
    new ListDataSetIterator(listDs, batchSize)
  }

}
