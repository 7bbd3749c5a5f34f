/*
 * Tests MetNoImpl's hourly measured temperatures, kept in a temporary folder: a range inside the
 * cache, a start too old for it, and an end past it whose new hours are stored and survive a new
 * instance on the same folder.
 */
package no.valbefen.profeten.yr

import java.nio.file.Files

import no.valbefen.profeten.api.LocalDateHour
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

class MetNoImplTest {
  private val folder = Files.createTempDirectory("tempdata").toString
  private val metNo = new MetNoImpl(folder)
  private val yesterday = LocalDateHour.now().plusDays(-1)

  @Test
  def aRangeInsideTheCacheHasBothEnds(): Unit = {
    val temperatures = metNo.getMeasuredTemperature(yesterday.plusDays(-1), yesterday)
    // From the day before yesterday to yesterday, with both ends included, there are 25 hourly
    // keys.
    assertEquals(25, temperatures.size)
    assertTrue(temperatures.containsKey(yesterday.plusDays(-1)))
    assertTrue(temperatures.containsKey(yesterday))
  }

  @Test(expected = classOf[IllegalStateException])
  def aStartOlderThanTheCacheIsRefused(): Unit =
    metNo.getMeasuredTemperature(yesterday.plusDays(-800), yesterday)

  @Test
  def anEndPastTheCacheIsFetchedAndKept(): Unit = {
    val later = LocalDateHour.now().next().next()
    val temperatures = metNo.getMeasuredTemperature(yesterday, later)
    // The keys come in order: the second to last is the next hour and the last is the requested
    // end, two hours ahead.
    assertEquals(LocalDateHour.now().next(), temperatures.keySet.toArray.toSeq.init.last)
    assertEquals(later, temperatures.keySet.toArray.last)
    // The file keeps the earlier hours too, so a restart still has them.
    assertEquals(temperatures, new MetNoImpl(folder).getMeasuredTemperature(yesterday, later))
  }
}
