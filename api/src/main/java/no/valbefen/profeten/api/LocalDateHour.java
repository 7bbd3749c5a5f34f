/*
 * Represents a calendar date plus an hour of day, with no minutes or time zone, built through
 * static factories that take the local clock, a LocalDateTime, or a date and hour. Ordering,
 * equality and hashing all use the date first and then the hour, so instances sort chronologically
 * and can serve as map keys.
 */
package no.valbefen.profeten.api;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;

public class LocalDateHour implements Comparable<LocalDateHour> {
    /**
     * Orders by date, then by hour; compareTo delegates here.
     */
    public static final Comparator<LocalDateHour> naturalOrder = Comparator.comparing((LocalDateHour ldh) -> ldh.date).thenComparing(ldh -> ldh.hour);

    public final LocalDate date;
    /**
     * 0-23
     */
    public final int hour;

    public static LocalDateHour now() {
        return of(LocalDateTime.now());
    }

    public static LocalDateHour of(LocalDateTime time) {
        return of(time.toLocalDate(), time.getHour());
    }

    /**
     * The hour is not range-checked, so a value outside 0-23 is kept as given.
     */
    public static LocalDateHour of(LocalDate date, int hour) {
        return new LocalDateHour(date, hour);
    }

    private LocalDateHour(LocalDate date, int hour) {
        this.date = date;
        this.hour = hour;
    }

    public LocalDateTime atStart() {
        return date.atTime(hour, 0);
    }

    public LocalDate getDate() {
        return date;
    }

    public int getHour() {
        return hour;
    }

    public LocalDateHour plusDays(int days) {
        return new LocalDateHour(date.plusDays(days), hour);
    }

    /**
     * At hour 23 this rolls over to hour 0 of the following day, e.g. 2020-01-31 hour 23 gives
     * 2020-02-01 hour 0.
     */
    public LocalDateHour next() {
        if (hour < 23) {
            return new LocalDateHour(date, hour + 1);
        } else {
            return new LocalDateHour(date.plusDays(1), 0);
        }
    }

    public boolean isBefore(LocalDateHour other) {
        // On the same date only the hours decide; otherwise the date decides regardless of hour.
        if (this.date.equals(other.date)) return this.hour < other.hour;
        return this.date.isBefore(other.date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocalDateHour localDateHour = (LocalDateHour) o;

        if (hour != localDateHour.hour) return false;
        return date != null ? date.equals(localDateHour.date) : localDateHour.date == null;

    }

    @Override
    public int hashCode() {
        int result = date != null ? date.hashCode() : 0;
        result = 31 * result + hour;
        return result;
    }

    @Override
    public String toString() {
        return "LocalDateHour{" +
                "date=" + date +
                ", hour=" + hour +
                '}';
    }

    @Override
    public int compareTo(LocalDateHour o) {
        return naturalOrder.compare(this, o);
    }
}
