/*
 * Runs the BPMN derivation for one project as a background job. It checks that the project is open
 * and has a disk location, then calls Deriver.derive with the project root and the model and
 * configuration paths from FeatureIdeInputs. It refreshes the workspace and reports the outcome in
 * a dialog posted to the UI Display. Every path returns OK_STATUS, so errors reach the user only
 * through these dialogs and the logs.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.DeriveException;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.Deriver;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.Activator;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

final class DeriveJob extends Job {
    private static final Logger LOGGER = Logger.getLogger(DeriveJob.class.getName());

    private final IProject project;
    private final FeatureIdeInputs inputs;
    private final Display display;

    DeriveJob(IProject project, FeatureIdeInputs inputs, Display display) {
        super("Deriving BPMN for " + project.getName());
        this.project = project;
        this.inputs = inputs;
        this.display = display;
        // Using the project as the scheduling rule keeps other jobs that lock this project from
        // running alongside the derivation and its refresh.
        setRule(project);
        // Marks the job as started by the user.
        setUser(true);
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        if (!project.isOpen()) {
            show(MessageDialog.ERROR, "Project '" + project.getName() + "' is closed. Open it first.");
            return Status.OK_STATUS;
        }
        IPath location = project.getLocation();
        // getLocation returns null when the project has no local file system location, leaving no
        // root to derive into.
        if (location == null) {
            String message = "Cannot locate project '" + project.getName() + "' on disk.";
            LOGGER.warning(message);
            show(MessageDialog.ERROR, message);
            return Status.OK_STATUS;
        }
        Path root = location.toPath();
        LOGGER.fine(() -> "Starting DeriveJob for project " + project.getName()
                + " (model=" + inputs.model() + ", configuration=" + inputs.configuration() + ")");
        try {
            Deriver.Report report = new Deriver().derive(root, inputs.model(), inputs.configuration());
            // An infinite-depth refresh makes the files Deriver wrote straight to disk visible in
            // the workspace; it runs only after derive succeeds.
            project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            LOGGER.fine(() -> "Completed DeriveJob for project " + project.getName()
                    + ": " + report.outputs().size() + " output(s), " + report.warnings().size() + " warning(s)");
            show(MessageDialog.INFORMATION, DeriveMessages.summary(report, inputs, root.resolve("out")));
        } catch (DeriveException ex) {
            LOGGER.log(Level.WARNING, "Derive input/validation error for project " + project.getName()
                    + ": " + ex.getMessage(), ex);
            show(MessageDialog.ERROR, ex.getMessage());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Derive failed for " + project.getName(), ex);
            Activator plugin = Activator.getDefault();
            if (plugin != null) {
                plugin.getLog().log(Status.error("Derive failed for " + project.getName(), ex));
            }
            show(MessageDialog.ERROR, DeriveMessages.failure(ex));
        }
        return Status.OK_STATUS;
    }

    private void show(int kind, String message) {
        // With a null or disposed display, no dialog can be shown and the message is dropped.
        if (display == null || display.isDisposed()) {
            return;
        }
        display.asyncExec(() -> {
            // This is checked again inside the runnable because the display may be disposed
            // between posting and running.
            if (!display.isDisposed()) {
                MessageDialog.open(kind, display.getActiveShell(), DeriveMessages.TITLE, message, SWT.NONE);
            }
        });
    }
}
