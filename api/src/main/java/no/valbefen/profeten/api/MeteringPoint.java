/*
 * Holds readings for one identified point, keyed by timestamp, and writes them as comma-separated
 * lines.
 */
package no.valbefen.profeten.api;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class MeteringPoint {

    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH");

    public String id;

    public Map<LocalDateTime,Number> meterings  = new HashMap<>();

    /**
     * Writes one line per reading as id,yyyy-MM-dd:HH,value; the order follows the HashMap keys,
     * so it is unspecified.
     */
    public void print(PrintStream pw) {
        meterings.keySet().forEach(date -> {
            pw.print(id);
            pw.print(",");
            pw.print(dateFormat.format(date));
            pw.print(",");
            pw.print(meterings.get(date));
            pw.print("\n");
        });
    }

    /**
     * Returns the entry for id from the map, creating and registering a new one with that id when
     * absent.
     */
    public static MeteringPoint getForId(Map<String, MeteringPoint> result, String id) {
        MeteringPoint mp = result.get(id);
        if (mp == null) {
            mp = new MeteringPoint();
            mp.id = id;
            result.put(id,mp);
        }
        return mp;
    }
}
