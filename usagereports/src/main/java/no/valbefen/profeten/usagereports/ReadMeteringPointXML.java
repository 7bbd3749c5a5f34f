/*
 * Parses metering XML files into one map of metering points keyed by id, each holding raw readings
 * by timestamp. readAllMeteringPoints hands the files, in array order, to parseFile, whose
 * callback runs readAllMeteringPointsInFile on the parsed document. That method walks the command,
 * energySeriesData, meteringPoint and series elements and passes each series to readSeries. Every
 * file writes into the same result map, so readings from all files are merged.
 */
package no.valbefen.profeten.usagereports;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import no.valbefen.profeten.api.MeteringPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lese alle xml filer og konverter de til en Map
 *
 */

class ReadMeteringPointXML {

    private static Logger logger = LoggerFactory.getLogger(ReadMeteringPointXML.class);
    /**
     * Timestamps carry a UTC offset such as +01:00; parsing into LocalDateTime keeps the local
     * date and time and drops the offset, so readings with different offsets are not brought into
     * one zone.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");


    static Map<String, MeteringPoint> readAllMeteringPoints(File[] files) {
        Map<String, MeteringPoint> allMeteringPoints = new HashMap<>();

        Arrays.asList(files).forEach(file -> {
            logger.info("Reading file " + file.getName());
            parseFile(file, doc -> {
                readAllMeteringPointsInFile(doc, allMeteringPoints);
                return null;
            });
        });
        return allMeteringPoints;
    }

    private static <T>T parseFile(File xmlFile, Function<Document, T> f) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setXIncludeAware(false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlFile);
            doc.getDocumentElement().normalize();
            return f.apply(doc);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static void readAllMeteringPointsInFile(Document doc, Map<String, MeteringPoint> result) {
        NodeList nodeList = doc.getElementsByTagName("command");
        Xml.forEachNode(nodeList, commandNode -> {
            Xml.forEachChildNode(commandNode, "energySeriesData", energySeriesDataNode -> {
                Xml.forEachChildNode(energySeriesDataNode, "meteringPoint", meteringPointNode -> {
                    // getNamedItem returns null when the element has no id attribute, which makes
                    // getNodeValue throw; parseFile then wraps that exception.
                    String id = meteringPointNode.getAttributes().getNamedItem("id").getNodeValue();
                    logger.debug("Reads meteringpoint " + id);
                    // Prepare the meteringpoint we're reading meterings for
                    MeteringPoint mp = MeteringPoint.getForId(result, id);
                    Xml.forEachChildNode(meteringPointNode, "series", seriesNode -> {
                        readSeries(seriesNode, mp);
                    });
                });
            });
        });
    }


    private static void readSeries(Node seriesNode, MeteringPoint mp) {

        String sourceRegister = Xml.getNodeAttribute(seriesNode, "sourceRegister");
        if (sourceRegister.equals("ActivePlus")) { // Only series with sourceRegister="ActivePlus" are read.
            // Other registers are skipped
            logger.debug("Reads series with sourceRegister " + sourceRegister);
            // We're reading a metering-series, finally get to the values
            Xml.forEachChildNode(seriesNode, "value", valueNode -> {
                NamedNodeMap attrs = valueNode.getAttributes();
                String dateString = attrs.getNamedItem("timestamp").getNodeValue();
                String valueString = attrs.getNamedItem("value").getNodeValue();
                double value = Double.parseDouble(valueString);
                // put replaces an earlier reading at the same timestamp, so the series read last,
                // by file and element order, decides the value.
                mp.meterings.put(LocalDateTime.parse(dateString, dateFormat), value);
            });
        } else {
            logger.debug("Skipping series with sourceRegister " + sourceRegister);
        }
    }

}
