/*
 * Keeps hourly temperatures in a sorted in-memory cache backed by an append-only CSV of
 * time,temperature lines. Construction loads that file, or fetches two years up to now when the
 * file is absent. Queries are answered from the cache as separate TreeMap copies, extending the
 * cache and file first when the range end is not cached.
 */
package no.valbefen.profeten.yr

import java.io.{File, FileWriter, PrintWriter}
import java.lang.Double
import java.time.LocalDateTime
import java.util
import java.util.concurrent.ConcurrentSkipListMap

import no.valbefen.profeten.api.{LocalDateHour, MetNo}
import scala.io.Source


class MetNoImpl(tempdata: String) extends MetNo{

  val readingsFile = new File(tempdata+"/history/observations.csv")
  // mkdir creates only the history directory, so tempdata must already exist.
  readingsFile.getParentFile.mkdir()
  val prefetchStart = LocalDateHour.now.plusDays(-365*2)
  /**
   * Declared after readingsFile and prefetchStart because loading reads both; placed earlier, it
   * would see them as null.
   */
  val cache: ConcurrentSkipListMap[LocalDateHour, Double] = loadCacheFromFile()


  override def getMeasuredTemperature(from: LocalDateHour, to: LocalDateHour): java.util.Map[LocalDateHour, Double] = {

    (cache.containsKey(from), cache.containsKey(to)) match {
      // An uncached start with a cached end means the request begins before the stored history.
      case (false, true) =>
        throw new IllegalStateException("Du ba om data lenger tilbake enn det som er lagret og cachet. Endre prefetch start så tidlig som du trenger det, slett mellomlagrede observasjon og restart,så lastet nye data fra met.no")
      case (true, true) =>
          new util.TreeMap[LocalDateHour, Double](cache.subMap(from, true, to, true))

      case _ =>
        // Reached when to is uncached; fetching starts after the newest cached entry, so stored
        // hours are not fetched again.
        val lastCached = cache.lastKey()
        val firstNonCached = lastCached.next()
        cache.putAll(fetchAndWrite(firstNonCached,to))
        new util.TreeMap[LocalDateHour, Double](cache.subMap(from,true,to,true))
      //Fetch from end of current cache and till.
      //Extend cache, and return result

    }

  }

  def loadCacheFromFile() : ConcurrentSkipListMap[LocalDateHour, Double] = {
      if(readingsFile.exists()) {
        val source = Source.fromFile(readingsFile)
        try source.getLines().foldLeft(new ConcurrentSkipListMap[LocalDateHour,Double]()){ (map, line) =>
            val cols = line.split(",")
            val time = cols(0)
            val temp = cols(1)
            MetNoClient.add(LocalDateHour.of(LocalDateTime.parse(time)), temp.toDouble)(map)
        } finally source.close()
    } else {
        // The file is new and empty here, so the map read back after fetching holds exactly the
        // prefetched span.
        readingsFile.createNewFile()
        fetchAndWrite(prefetchStart, LocalDateHour.now())
      }
    }

  def fetchAndWrite(from: LocalDateHour, to: LocalDateHour): ConcurrentSkipListMap[LocalDateHour, Double] = {
    // Appends, so the file keeps what was fetched before and the returned map holds all of it.
    val pw = new PrintWriter(new FileWriter(readingsFile, true))
    MetNoClient.executeGetMetDataFor(from, to).foreach { wo =>
      // Writes one line per hour, with the ISO time then the temperature, to match the split and
      // parse in both readers.
      pw.println(s"${wo.time.atStart.toString},${wo.temperature.value.toString}")
    }
    pw.flush()
    pw.close()
    val source = Source.fromFile(readingsFile)
    try source.getLines().foldLeft(new ConcurrentSkipListMap[LocalDateHour, Double]()) { (map,line) =>
      val cols = line.split(",")
      val time = cols(0)
      val temp = cols(1)
      MetNoClient.add(LocalDateHour.of(LocalDateTime.parse(time)), temp.toDouble)(map)
    } finally source.close()
  }

}
