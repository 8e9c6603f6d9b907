/*
 * Thrown when a derivation cannot go on because an input is missing or invalid: the model, the
 * configuration, the BPMN-VP models or a feature the configuration names. Its message names the
 * file or feature and is shown to the user as it is.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer;

public class DeriveException extends Exception {
    private static final long serialVersionUID = 1L;

    DeriveException(String message) {
        super(message);
    }

    DeriveException(String message, Throwable cause) {
        super(message, cause);
    }
}
