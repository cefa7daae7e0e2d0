package com.callemex.toolbox.dealer.utils;

import com.callemex.toolbox.transverse.exception.ToolboxException;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Xml utils.
 */
public class XmlUtils {
    private static Logger logger = LoggerFactory.getLogger(XmlUtils.class);

    /**
     * Map xml file to object object.
     *
     * @param fileToMap   the file to map
     * @param objectToMap the type class to map
     * @return the object containing the file content as DTO
     * @throws ToolboxException the toolbox exception if mapping failed
     * @throws IOException      the io exception if mapping failed because of file reading issues
     */
    public static Object mapXmlFileToObject(File fileToMap, Class objectToMap) throws ToolboxException, IOException {
        logger.debug("Mapping XML file to object");
        logger.debug("File to map : {}", fileToMap.getAbsolutePath());
        logger.debug("Type to map : {}", objectToMap.getName());

        try {
            JAXBContext jc = JAXBContext.newInstance(objectToMap);
            Unmarshaller unmarshaller = jc.createUnmarshaller();

            // Extraire le nom de la balise racine manuellement
            String rootElementName = extractRootElementName(fileToMap);
            logger.info("Root element name: {}", rootElementName);

            // DTDs and external entities are disabled to prevent XXE
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new StreamSource(fileToMap));

            // Unmarshalling by declared type accepts any root element name and wraps the content
            // in a JAXBElement.
            JAXBElement<?> root = unmarshaller.unmarshal(xmlStreamReader, objectToMap);
            return root.getValue();
        } catch (JAXBException | XMLStreamException e) {
            logger.error("Unable to parse XML file {} : {}", fileToMap.getAbsolutePath(), e);
            throw new ToolboxException(e.getMessage());
        }
    }

    private static String extractRootElementName(File file) throws IOException {
        // FileReader uses the platform default charset, which is only good enough for finding the
        // tag name.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Takes the first trimmed line that starts with "<" and is not the declaration, so
                // a comment or DOCTYPE line is picked up as the root.
                if (line.startsWith("<") && !line.startsWith("<?xml")) {
                    // Extract root element name by pulling text before : " " or ">"
                    int endIndex = line.indexOf(" ");
                    if (endIndex == -1) {
                        endIndex = line.indexOf(">");
                    }
                    if (endIndex != -1) {
                        // e.g. "<root attr='x'>" gives "root"; a line with no space or ">" is
                        // skipped.
                        return line.substring(1, endIndex);
                    }
                }
            }
        }
        // Also reached for an empty file, and it is thrown before any XML parsing is attempted.
        throw new IOException("Root element not found");
    }

}
