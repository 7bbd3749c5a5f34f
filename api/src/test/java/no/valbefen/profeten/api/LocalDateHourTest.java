/*
 * Checks that LocalDateHour values order by date before hour, and that next, isBefore and plusDays
 * behave correctly across day, year and month ends. Every assertion compares values built with
 * LocalDateHour.of, so these tests also rely on equals matching on both the date and the hour.
 */
package no.valbefen.profeten.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class LocalDateHourTest {

    /**
     * The two shared values are one hour apart across a year boundary: the last hour of one year
     * and the first hour of the next.
     */
    private final LocalDateHour lateOnFirst = LocalDateHour.of(LocalDate.of(2016, 12, 31), 23);
    private final LocalDateHour earlyOnSecond = LocalDateHour.of(LocalDate.of(2017, 1, 1), 0);

    @Test
    public void ordersByDateThenHour() {
        LocalDateHour noonOnSecond = LocalDateHour.of(LocalDate.of(2017, 1, 1), 12);
        // The TreeSet sorts by LocalDateHour's own ordering, and copying it into a list exposes
        // that order for the comparison.
        List<LocalDateHour> sorted = new ArrayList<>(new TreeSet<>(Arrays.asList(noonOnSecond, lateOnFirst, earlyOnSecond)));
        assertEquals(Arrays.asList(lateOnFirst, earlyOnSecond, noonOnSecond), sorted);
    }

    @Test
    public void nextRollsOverMidnight() {
        assertEquals(earlyOnSecond, lateOnFirst.next());
        // Within a day, next only raises the hour.
        assertEquals(LocalDateHour.of(LocalDate.of(2016, 12, 31), 23), LocalDateHour.of(LocalDate.of(2016, 12, 31), 22).next());
    }

    @Test
    public void isBeforeIsStrict() {
        assertTrue(lateOnFirst.isBefore(earlyOnSecond));
        assertFalse(earlyOnSecond.isBefore(lateOnFirst));
        // An equal value does not count as before itself.
        assertFalse(lateOnFirst.isBefore(LocalDateHour.of(LocalDate.of(2016, 12, 31), 23)));
        assertTrue(LocalDateHour.of(LocalDate.of(2017, 1, 2), 3).isBefore(LocalDateHour.of(LocalDate.of(2017, 1, 2), 4)));
    }

    @Test
    public void plusDaysKeepsTheHour() {
        assertEquals(LocalDateHour.of(LocalDate.of(2016, 12, 30), 23), lateOnFirst.plusDays(-1));
        // The year has no leap day, so one day past the last of February lands on the first of
        // March, and hour 0 is kept.
        assertEquals(LocalDateHour.of(LocalDate.of(2017, 3, 1), 0), LocalDateHour.of(LocalDate.of(2017, 2, 28), 0).plusDays(1));
    }
}
