package no.valbefen.profeten.auxillary

import java.sql.Timestamp

import no.valbefen.profeten.api.{LocalDateHour, TempAndUsageDao}
import org.apache.spark.SparkConf
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, unix_timestamp}

object LoadWeatherData {

  def loadWeatherData(data: String, tempAndUsageDao:TempAndUsageDao) = {
    val filename = s"$data/weather/weather.csv"
    val conf = new SparkConf().setAppName("Spark app").setMaster("local[2]")
    val spark = SparkSession.builder().config(conf).getOrCreate()

    val df: DataFrame = spark.read.option("inferSchema", true).csv(filename)
    val weatherDF: DataFrame = df.select("_c4", "_c11", "_c12").
      withColumn("time", unix_timestamp(col("_c4"), "dd-MM-yyyy'T'HH:mm:ss").cast("timestamp")).drop("_c4").
      withColumnRenamed("_c11", "temp").
      drop("_c12")

    val rows = weatherDF.collect()
    // Each reading is applied to the three hours before and after it as well. Windows of readings
    // under seven hours apart overlap, so all rows write their farthest hours first and their own
    // hour last: each hour keeps the nearest reading.
    for (distance <- 3 to 0 by -1; row <- rows) {
      // After the select, rename and drops, the columns are temp then time, so index 1 holds the
      // timestamp and index 0 the temperature.
      val dateTime = row.get(1).asInstanceOf[Timestamp].toLocalDateTime
      val temp = row.get(0).asInstanceOf[Double]
      val dateTimeList = Seq(-distance, distance).distinct.map(x => dateTime.plusHours(x))
      dateTimeList.foreach(dt => tempAndUsageDao.upsertMeasuredTemp(LocalDateHour.of(dt.toLocalDate, dt.getHour), temp))
    }
  }
}
