/*
 * Builds the texts of DeriveJob's dialogs: a success summary and a failure message, both shown
 * under TITLE.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.Deriver;

import java.nio.file.Path;

final class DeriveMessages {
    static final String TITLE = "Derive BPMN-VP to BPMN";

    private DeriveMessages() {
    }

    /**
     * With one output and two warnings, the text reads "Derived 1 file.", then the project name,
     * the configuration file name and the output folder, then a Warnings section with two "- "
     * lines.
     */
    static String summary(Deriver.Report report, FeatureIdeInputs inputs, Path outDir) {
        StringBuilder text = new StringBuilder()
                .append("Derived ").append(report.outputs().size())
                .append(report.outputs().size() == 1 ? " file" : " files").append(".\n\n")
                .append("FeatureIDE project: ").append(inputs.projectName()).append('\n')
                .append("Configuration: ").append(inputs.configuration().getFileName()).append('\n')
                .append("Output folder: ").append(outDir);
        if (!report.warnings().isEmpty()) {
            text.append("\n\nWarnings:");
            for (String warning : report.warnings()) {
                text.append("\n- ").append(warning);
            }
        }
        return text.toString();
    }

    static String failure(Throwable error) {
        // A null message falls back to the simple class name.
        String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
        return "Derive failed:\n" + message + "\n\nSee the Error Log for details.";
    }
}
