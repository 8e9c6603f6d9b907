/*
 * Tests the texts of the derive job's summary and failure dialogs.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.Deriver;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeriveMessagesTest {
    @Test
    void summaryAndFailureTexts() {
        FeatureIdeInputs inputs = new FeatureIdeInputs("fm", Path.of("/ws/fm/model.uvl"), Path.of("/ws/fm/configs/a.xml"));
        // One output gives the singular "file"; the configuration appears by file name only, the
        // output folder is the third argument, and after a blank line each warning is a "- " line.
        assertEquals("Derived 1 file.\n\nFeatureIDE project: fm\nConfiguration: a.xml\nOutput folder: /ws/shop/out"
                + "\n\nWarnings:\n- w1\n- w2", DeriveMessages.summary(new Deriver.Report(
                        List.of(Path.of("/ws/shop/out/a.bpmn")), List.of("w1", "w2")), inputs, Path.of("/ws/shop/out")));
        // Two outputs give "files", and with no warnings the text ends after the output folder.
        assertEquals("Derived 2 files.\n\nFeatureIDE project: fm\nConfiguration: a.xml\nOutput folder: /ws/shop/out",
                DeriveMessages.summary(new Deriver.Report(List.of(Path.of("a"), Path.of("b")), List.of()), inputs,
                        Path.of("/ws/shop/out")));
        // An exception without a message is shown by its simple class name.
        assertEquals("Derive failed:\nNullPointerException\n\nSee the Error Log for details.",
                DeriveMessages.failure(new NullPointerException()));
    }
}
