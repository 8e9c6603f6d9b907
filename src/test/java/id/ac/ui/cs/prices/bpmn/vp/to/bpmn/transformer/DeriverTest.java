/*
 * Tests the derive job through Deriver on small BPMN-VP and FeatureIDE projects made in a temp
 * folder: the selection rule, bridging, and the DeriveException and warning cases.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeriverTest {
    private static final String FEATURE_MODEL =
            "features\n    Shop\n        optional\n            Card\n            Cash\n";

    @TempDir
    Path root;

    @Test
    void keepsTheSelectedVariantAndBridgesTheOther() throws Exception {
        // Flows F1 Start>Card, F2 Card>Cash and F3 Cash>End leave Cash with exactly one incoming
        // and one outgoing flow, so it can be bridged.
        write("src/bpmnvp/shop/order.bpmn", model("F1:Start>Card", "F2:Card>Cash", "F3:Cash>End"));
        write("src/feature_to_bpmnvp/payment.properties", "Card = Card\nCash = Cash\n");

        // Card is selected by its manual attribute, and Cash has neither attribute set, so only
        // Cash ends up in the removed set.
        Deriver.Report report = derive("<feature manual=\"selected\" name=\"Card\"/><feature name=\"Cash\"/>");

        Path output = root.resolve("out/shop/order.bpmn");
        assertEquals(List.of(output), report.outputs());
        assertEquals(List.of(), report.warnings());
        String derived = Files.readString(output);
        assertTrue(derived.contains("id=\"Card\""));
        assertFalse(derived.contains("id=\"Cash\""));
        assertFalse(derived.contains("bpmnElement=\"Cash\""));
        // No F3 text remains: the flow, its F3_di edge and the outgoing reference inside the
        // removed Cash task all go.
        assertFalse(derived.contains("F3"));
        assertTrue(derived.contains("id=\"F2\" sourceRef=\"Card\" targetRef=\"End\""));
        // Bridging makes F2 point at End and drops F3, so End's incoming reference must now read
        // F2; Cash's own incoming F2 went with the Cash task, so this match shows the rewrite.
        assertTrue(derived.contains("<bpmn:incoming>F2</bpmn:incoming>"));
    }

    @Test
    void bridgesAChainOfRemovedNodes() throws Exception {
        write("src/bpmnvp/a.bpmn", model("F1:Start>X", "F2:X>Y", "F3:Y>End"));
        // The value is split on commas and each id is trimmed, so " Y" maps to Y as well.
        write("src/feature_to_bpmnvp/m.properties", "Cash = X, Y\n");

        // Cash is neither automatically nor manually "selected", so X and Y are both removed.
        derive("<feature automatic=\"unselected\" manual=\"undefined\" name=\"Cash\"/>");

        String derived = Files.readString(root.resolve("out/a.bpmn"));
        // X comes first in document order, so F1 takes X's target Y and F2 is dropped; Y then sees
        // F1 as its one incoming flow, so F1 ends on End and F3 is dropped.
        assertTrue(derived.contains("id=\"F1\" sourceRef=\"Start\" targetRef=\"End\""));
        assertFalse(derived.contains("F2") || derived.contains("F3") || derived.contains("id=\"X\""));
    }

    @Test
    void removesTheFlowsOfANodeThatCannotBeBridged() throws Exception {
        write("src/bpmnvp/a.bpmn", model("F1:Start>Split", "F2:Split>A", "F3:Split>B", "F4:A>End"));
        // B is kept because Card is selected, while Split, with one incoming and two outgoing
        // flows, cannot be bridged.
        write("src/feature_to_bpmnvp/m.properties", "Cash = Split\nCard = B\n");

        Deriver.Report report = derive("<feature automatic=\"selected\" name=\"Card\"/>");

        String derived = Files.readString(root.resolve("out/a.bpmn"));
        assertTrue(derived.contains("id=\"B\"") && derived.contains("id=\"F4\""));
        // F1, F2 and F3 all touch Split and are removed with it, along with their edges and the
        // references in Start, A and B; F4 from A to End stays.
        assertFalse(derived.contains("F1") || derived.contains("F2") || derived.contains("F3"));
        // The warning names the model by its path relative to root.
        assertEquals(List.of("src/bpmnvp/a.bpmn: removed element 'Split' cannot be bridged (1 incoming, 2 outgoing"
                + " flows); its sequence flows are removed with it."), report.warnings());
    }

    @Test
    void warnsAboutMappingsAndCopiesModelsWithoutThem() throws Exception {
        String original = model("F1:Start>End");
        write("src/bpmnvp/a.bpmn", original);
        // With no mapping folder nothing is removed, so the model is copied byte for byte rather
        // than rewritten, which the next line checks against the original text.
        assertEquals(List.of("No .properties mapping in src/feature_to_bpmnvp: the models are copied unchanged."),
                derive("").warnings());
        assertEquals(original, Files.readString(root.resolve("out/a.bpmn")));

        // Gift is no feature and Wrap is no id, giving one warning each in that order; the model
        // is still copied unchanged because Wrap matches nothing in it.
        write("src/feature_to_bpmnvp/m.properties", "Gift = Wrap\n");
        assertEquals(List.of(
                "src/feature_to_bpmnvp/m.properties maps feature 'Gift', which model.uvl does not have.",
                "src/feature_to_bpmnvp/m.properties maps feature 'Gift' to id 'Wrap', which no BPMN-VP model has."),
                derive("").warnings());
    }

    @Test
    void stopsOnInvalidInputs() throws Exception {
        // Each step repairs the previous fault so that the next check in derive is reached:
        // model.uvl, then the configuration file, its feature names, the models folder and each
        // model.
        write("configs/c.xml", "<configuration/>");
        assertStops("model.uvl not found", "c.xml");
        write("model.uvl", "features {{{");
        assertStops("model.uvl is not valid UVL", "c.xml");
        write("model.uvl", FEATURE_MODEL);
        // The configuration's message uses its full path, which ends in none.xml.
        assertStops("none.xml not found", "none.xml");
        write("configs/c.xml", "<configuration>");
        assertStops("c.xml is not well-formed XML", "c.xml");
        write("configs/c.xml", "<configuration><feature manual=\"selected\" name=\"Gift\"/></configuration>");
        assertStops("names feature 'Gift'", "c.xml");
        write("configs/c.xml", "<configuration/>");
        assertStops("No .bpmn model in", "c.xml");
        write("src/bpmnvp/a.bpmn", "<definitions>");
        assertStops("src/bpmnvp/a.bpmn is not well-formed XML", "c.xml");
        // Every failure comes before the write loop, so no out folder is ever created.
        assertFalse(Files.exists(root.resolve("out")));
    }

    private void assertStops(String message, String configuration) {
        // Uses root/model.uvl and root/configs, unlike the derive helper's fm folder, and matches
        // the message as a substring, passing it as the failure text.
        DeriveException error = assertThrows(DeriveException.class, () -> new Deriver()
                .derive(root, root.resolve("model.uvl"), root.resolve("configs").resolve(configuration)));
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }

    private Deriver.Report derive(String features) throws Exception {
        // Both files are rewritten on every call, so a test that derives twice reuses the same
        // paths with its new configuration; fm lies outside src/bpmnvp, so its files are never
        // taken as models.
        write("fm/model.uvl", FEATURE_MODEL);
        write("fm/configs/c.xml", "<configuration>" + features + "</configuration>");
        return new Deriver().derive(root, root.resolve("fm/model.uvl"), root.resolve("fm/configs/c.xml"));
    }

    private void write(String path, String text) throws Exception {
        Files.createDirectories(root.resolve(path).getParent());
        Files.writeString(root.resolve(path), text);
    }

    /** A BPMN-VP model with a task and a shape for each node that the flows, "Id:Source>Target", name. */
    private static String model(String... flows) {
        Map<String, String> nodes = new LinkedHashMap<>();
        StringBuilder process = new StringBuilder();
        StringBuilder diagram = new StringBuilder();
        for (String flow : flows) {
            // For "F1:Start>Card" the split gives F1, Start and Card.
            String[] parts = flow.split("[:>]");
            // merge keeps each node at its first appearance and concatenates its references in
            // flow order, so with F1 and F2 above Card gets incoming F1 and then outgoing F2.
            nodes.merge(parts[1], "<bpmn:outgoing>" + parts[0] + "</bpmn:outgoing>", String::concat);
            nodes.merge(parts[2], "<bpmn:incoming>" + parts[0] + "</bpmn:incoming>", String::concat);
            // The cast spreads the three parts as the format's three arguments instead of passing
            // the array as one.
            process.append("<bpmn:sequenceFlow id=\"%s\" sourceRef=\"%s\" targetRef=\"%s\"/>\n".formatted((Object[]) parts));
            // Diagram ids get the suffix _di, so they never equal a process id and removal reaches
            // them through bpmnElement.
            diagram.append("<bpmndi:BPMNEdge bpmnElement=\"%1$s\" id=\"%1$s_di\"/>\n".formatted(parts[0]));
        }
        // Tasks follow all the flows in the process, in the order their nodes first appear.
        nodes.forEach((id, references) -> {
            process.append("<bpmn:task id=\"%s\">%s</bpmn:task>\n".formatted(id, references));
            diagram.append("<bpmndi:BPMNShape bpmnElement=\"%1$s\" id=\"%1$s_di\"/>\n".formatted(id));
        });
        return "<bpmn:definitions xmlns:bpmn=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\">\n<bpmn:process id=\"P\">\n" + process
                + "</bpmn:process>\n<bpmndi:BPMNDiagram><bpmndi:BPMNPlane bpmnElement=\"P\">\n" + diagram
                + "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram>\n</bpmn:definitions>\n";
    }
}
