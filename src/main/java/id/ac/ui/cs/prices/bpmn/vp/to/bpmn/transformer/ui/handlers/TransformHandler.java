/*
 * Runs the derive command for the one selected project: resolveSelection picks the selection,
 * selectedProject turns it into a project, and validateProject rejects unusable ones with a
 * message. After that, the configuration chooser and the editor-saving step each have a chance to
 * stop the command. DeriveJob is scheduled only if every earlier step passes, and the shell's
 * display is passed along to it. All helpers are static and keep no state, so they can be called
 * separately.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handles the "Derive BPMN-VP to BPMN" command.
 *
 * <p>Flow: resolve selected project → validate → configuration chooser →
 * auto-save dirty BPMN editors → schedule {@link DeriveJob}.
 */
public class TransformHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShellChecked(event);
        ISelection selection = resolveSelection(event);
        IProject project = selectedProject(selection);

        // Validation runs before the chooser opens, so a missing or closed project is reported
        // without showing any configuration dialog.
        String problem = validateProject(project);
        if (problem != null) {
            MessageDialog.openError(shell, "Derive BPMN-VP to BPMN", problem);
            return null;
        }

        FeatureIdeInputs inputs;
        try {
            inputs = new FeatureIdeInputChooser(shell).choose();
        } catch (CoreException e) {
            throw new ExecutionException("Could not list FeatureIDE configurations", e);
        }
        if (inputs == null) {
            return null; // chooser was cancelled
        }

        // A false result stops the command here, so nothing is derived.
        if (!DirtyEditorSaver.saveBeforeDerive(shell, project, inputs)) {
            return null;
        }

        // The job is scheduled to run in the background, so execute returns before the derivation
        // finishes.
        new DeriveJob(project, inputs, shell.getDisplay()).schedule();
        return null;
    }

    /**
     * Prefers a non-empty active menu selection, then falls back to the ordinary command
     * selection.
     */
    static ISelection resolveSelection(ExecutionEvent event) {
        // A context-menu selection wins only when it is structured and non-empty; an empty one
        // falls through to the current selection.
        ISelection menuSelection = HandlerUtil.getActiveMenuSelection(event);
        if (menuSelection instanceof IStructuredSelection structured && !structured.isEmpty()) {
            return menuSelection;
        }
        return HandlerUtil.getCurrentSelection(event);
    }

    /** Returns a user-facing message when {@code project} cannot be transformed, else {@code null}. */
    static String validateProject(IProject project) {
        // Each check returns the first problem it finds. The order matters, because the later
        // checks read the name and location of a non-null project.
        if (project == null) {
            return "Select a BPMN-VP project first.";
        }
        if (!project.isOpen()) {
            return "Project '" + project.getName() + "' is closed. Open it first.";
        }
        // getLocation returns null when the project cannot be resolved to a local file-system
        // path.
        if (project.getLocation() == null) {
            return "Cannot locate project '" + project.getName() + "' on disk.";
        }
        return null;
    }

    /** Extracts a single project from the selection, or {@code null} when none is selected. */
    static IProject selectedProject(ISelection selection) {
        // The selection must hold exactly one element. If two projects are selected, this returns
        // null, and validation then reports "Select a BPMN-VP project first."
        if (selection instanceof IStructuredSelection structured && structured.size() == 1) {
            Object element = structured.getFirstElement();
            IProject project = Adapters.adapt(element, IProject.class);
            if (project != null) {
                return project;
            }
            // If the element is not itself a project, any resource adapts to the project that
            // contains it, so a selected file inside a project resolves to that project.
            IResource resource = Adapters.adapt(element, IResource.class);
            return resource == null ? null : resource.getProject();
        }
        return null;
    }
}
