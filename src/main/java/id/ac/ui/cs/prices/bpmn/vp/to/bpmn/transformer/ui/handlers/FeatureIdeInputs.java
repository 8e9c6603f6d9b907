/*
 * Project name and absolute disk paths of the model and configuration chosen for a derivation.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import java.nio.file.Path;

record FeatureIdeInputs(String projectName, Path model, Path configuration) {
}
