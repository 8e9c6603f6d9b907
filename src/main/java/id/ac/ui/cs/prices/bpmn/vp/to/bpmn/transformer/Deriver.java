/*
 * Derives plain BPMN models from a BPMN-VP project for one FeatureIDE configuration. The features
 * come from model.uvl, the selected ones from the configuration, and the variants from the
 * Feature = id, id mappings in src/feature_to_bpmnvp. Every model in src/bpmnvp is written to the
 * same relative path under out, without the variants that no selected feature keeps; a removed
 * flow node with one incoming and one outgoing sequence flow is bridged. Input errors stop the
 * derivation with a DeriveException; the rest becomes a warning in the Report.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import de.vill.main.UVLModelFactory;

public class Deriver {
    private static final String MODELS_FOLDER = "src/bpmnvp";
    private static final String MAPPINGS_FOLDER = "src/feature_to_bpmnvp";
    private static final String OUT_FOLDER = "out";
    private static final Set<String> REFERENCES = Set.of("incoming", "outgoing", "flowNodeRef");

    /** The files written, in the order of their models' paths, and the warnings met on the way. */
    public record Report(List<Path> outputs, List<String> warnings) {
    }

    public Report derive(Path root, Path model, Path configuration)
            throws DeriveException, IOException, ParserConfigurationException, TransformerException {
        Set<String> features = readFeatures(model);
        Set<String> selected = readSelectedFeatures(configuration, features);

        Path models = root.resolve(MODELS_FOLDER);
        List<Path> modelFiles = list(models, ".bpmn");
        if (modelFiles.isEmpty()) {
            throw new DeriveException("No .bpmn model in " + models + ".");
        }
        // Every model is parsed before anything is written, so a broken one leaves out untouched.
        Map<Path, Document> documents = new LinkedHashMap<>();
        Set<String> ids = new HashSet<>();
        for (Path file : modelFiles) {
            Document document = parse(file, root.relativize(file).toString());
            documents.put(file, document);
            ids.addAll(elementsById(document).keySet());
        }

        List<String> warnings = new ArrayList<>();
        Map<String, Set<String>> variants = readMappings(root, features, ids, warnings);
        Set<String> removed = new HashSet<>();
        variants.forEach((id, mappedFeatures) -> {
            if (Collections.disjoint(mappedFeatures, selected)) {
                removed.add(id);
            }
        });

        List<Path> outputs = new ArrayList<>();
        for (Map.Entry<Path, Document> entry : documents.entrySet()) {
            Path file = entry.getKey();
            Path output = root.resolve(OUT_FOLDER).resolve(models.relativize(file).toString());
            Files.createDirectories(output.getParent());
            if (removeVariants(entry.getValue(), removed, root.relativize(file).toString(), warnings)) {
                entry.getValue().setXmlStandalone(true);
                TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(entry.getValue()), new StreamResult(output.toFile()));
            } else {
                Files.copy(file, output, StandardCopyOption.REPLACE_EXISTING);
            }
            outputs.add(output);
        }
        return new Report(List.copyOf(outputs), List.copyOf(warnings));
    }

    private static Set<String> readFeatures(Path model) throws DeriveException, IOException {
        if (!Files.isRegularFile(model)) {
            throw new DeriveException(model + " not found.");
        }
        try {
            return new UVLModelFactory().parse(Files.readString(model)).getFeatureMap().keySet();
        } catch (RuntimeException ex) {
            // The parser reports most syntax errors as a ParseError, but some inputs break it
            // with other runtime exceptions.
            throw new DeriveException(model + " is not valid UVL: " + ex.getMessage(), ex);
        }
    }

    /** A feature is selected when its automatic or its manual attribute is "selected". */
    private static Set<String> readSelectedFeatures(Path configuration, Set<String> features)
            throws DeriveException, IOException, ParserConfigurationException {
        Set<String> selected = new HashSet<>();
        for (Element feature : elements(parse(configuration, configuration.toString()), "feature")) {
            String name = feature.getAttribute("name");
            if (!features.contains(name)) {
                throw new DeriveException("Configuration " + configuration.getFileName() + " names feature '"
                        + name + "', which model.uvl does not have.");
            }
            if ("selected".equals(feature.getAttribute("automatic"))
                    || "selected".equals(feature.getAttribute("manual"))) {
                selected.add(name);
            }
        }
        return selected;
    }

    /** Maps each id that a mapping names to the features that bring it into a product. */
    private static Map<String, Set<String>> readMappings(Path root, Set<String> features, Set<String> ids,
            List<String> warnings) throws IOException {
        List<Path> mappingFiles = list(root.resolve(MAPPINGS_FOLDER), ".properties");
        if (mappingFiles.isEmpty()) {
            warnings.add("No .properties mapping in " + MAPPINGS_FOLDER + ": the models are copied unchanged.");
        }
        Map<String, Set<String>> variants = new TreeMap<>();
        for (Path file : mappingFiles) {
            String name = root.relativize(file).toString();
            Properties mapping = new Properties();
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                mapping.load(reader);
            }
            for (String feature : new TreeSet<>(mapping.stringPropertyNames())) {
                if (!features.contains(feature)) {
                    warnings.add(name + " maps feature '" + feature + "', which model.uvl does not have.");
                }
                for (String id : mapping.getProperty(feature).split(",")) {
                    id = id.trim();
                    if (id.isEmpty()) {
                        continue;
                    }
                    if (!ids.contains(id)) {
                        warnings.add(name + " maps feature '" + feature + "' to id '" + id
                                + "', which no BPMN-VP model has.");
                    }
                    variants.computeIfAbsent(id, key -> new HashSet<>()).add(feature);
                }
            }
        }
        return variants;
    }

    /**
     * Removes from one model the elements whose ids are in removed, bridging removed flow nodes
     * first, and returns false when the model has none of them.
     */
    private static boolean removeVariants(Document document, Set<String> removed, String name,
            List<String> warnings) {
        Map<String, Element> byId = elementsById(document);
        Set<String> gone = new HashSet<>(removed);
        gone.retainAll(byId.keySet());
        if (gone.isEmpty()) {
            return false;
        }

        List<Element> flows = elements(document, "sequenceFlow");
        for (Map.Entry<String, Element> entry : byId.entrySet()) {
            String id = entry.getKey();
            if (!gone.contains(id) || "sequenceFlow".equals(entry.getValue().getLocalName())) {
                continue;
            }
            List<Element> incoming = new ArrayList<>();
            List<Element> outgoing = new ArrayList<>();
            for (Element flow : flows) {
                if (!gone.contains(flow.getAttribute("id"))) {
                    if (id.equals(flow.getAttribute("targetRef"))) {
                        incoming.add(flow);
                    }
                    if (id.equals(flow.getAttribute("sourceRef"))) {
                        outgoing.add(flow);
                    }
                }
            }
            if (incoming.size() == 1 && outgoing.size() == 1) {
                // The incoming flow takes over the outgoing one's target, which is then removed;
                // a chain of removed nodes is bridged one node after the other.
                String kept = incoming.get(0).getAttribute("id");
                String dropped = outgoing.get(0).getAttribute("id");
                String next = outgoing.get(0).getAttribute("targetRef");
                incoming.get(0).setAttribute("targetRef", next);
                if (byId.containsKey(next)) {
                    for (Element reference : elements(byId.get(next), "incoming")) {
                        if (dropped.equals(reference.getTextContent().trim())) {
                            reference.setTextContent(kept);
                        }
                    }
                }
                gone.add(dropped);
            } else if (!incoming.isEmpty() || !outgoing.isEmpty()) {
                warnings.add(name + ": removed element '" + id + "' cannot be bridged (" + incoming.size()
                        + " incoming, " + outgoing.size() + " outgoing flows); its sequence flows are removed with it.");
            }
        }
        for (Element flow : flows) {
            if (gone.contains(flow.getAttribute("sourceRef")) || gone.contains(flow.getAttribute("targetRef"))) {
                gone.add(flow.getAttribute("id"));
            }
        }

        for (Element element : elements(document, "*")) {
            String local = element.getLocalName();
            boolean diagram = "BPMNShape".equals(local) || "BPMNEdge".equals(local);
            if (gone.contains(element.getAttribute("id"))
                    || diagram && gone.contains(element.getAttribute("bpmnElement"))
                    || REFERENCES.contains(local) && gone.contains(element.getTextContent().trim())) {
                // The indentation before the element goes with it, so no blank line is left.
                Node before = element.getPreviousSibling();
                if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().isBlank()) {
                    before.getParentNode().removeChild(before);
                }
                element.getParentNode().removeChild(element);
            }
        }
        return true;
    }

    private static Document parse(Path file, String name) throws DeriveException, IOException,
            ParserConfigurationException {
        if (!Files.isRegularFile(file)) {
            throw new DeriveException(name + " not found.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder().parse(file.toFile());
        } catch (SAXException ex) {
            throw new DeriveException(name + " is not well-formed XML: " + ex.getMessage(), ex);
        }
    }

    /** The elements that have an id, in document order. */
    private static Map<String, Element> elementsById(Document document) {
        Map<String, Element> byId = new LinkedHashMap<>();
        for (Element element : elements(document, "*")) {
            if (element.hasAttribute("id")) {
                byId.putIfAbsent(element.getAttribute("id"), element);
            }
        }
        return byId;
    }

    /** A snapshot of the elements below node with that local name in any namespace ("*" for all). */
    private static List<Element> elements(Node node, String localName) {
        NodeList nodes = node instanceof Document document
                ? document.getElementsByTagNameNS("*", localName)
                : ((Element) node).getElementsByTagNameNS("*", localName);
        List<Element> result = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<Path> list(Path folder, String extension) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(file -> Files.isRegularFile(file) && file.toString().endsWith(extension))
                    .sorted()
                    .toList();
        }
    }
}
