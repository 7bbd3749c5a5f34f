/*
 * Reststop plugin exporting a Yr service and a MetNo service built from configured tempdata.
 */
package no.valbefen.profeten.yr

import no.valbefen.profeten.api.{MetNo, Yr}
import org.kantega.reststop.api.{Config, Export, Plugin}

@Plugin
class YrPlugin (@Config tempdata: String) {
  @Export val yrService: Yr = new YrImpl
  @Export val metService: MetNo = new MetNoImpl(tempdata)
}
