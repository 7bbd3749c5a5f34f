package no.valbefen.profeten.usagereports;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import no.valbefen.profeten.api.MeteringPoint;

/**
 * Remove faulty meterings
 *
 */

class MeteringFilter {


    /**
     * Some meterings are wrong. They should not be trusted. Meterings with the value 0 are treated as faulty and
     * removed.
     */
    static void filterMeteringPoint(MeteringPoint meteringPoint) {
        // Keys are collected first and removed afterwards, so the map is not changed while its key
        // set is being streamed.
        List<LocalDateTime> toRemove = meteringPoint.meterings.keySet().stream().filter(key -> {
            Number metering = meteringPoint.meterings.get(key);
            // Only an exact zero counts as faulty; negative and tiny values are kept. A null value
            // would throw here.
            boolean isIllegalValue = metering.doubleValue() == 0;
            return isIllegalValue;
        }).collect(Collectors.toList());
        // Removing a key that is already gone does nothing, so duplicate keys in the list do no
        // harm.
        toRemove.forEach(meteringPoint.meterings::remove);
    }
}
