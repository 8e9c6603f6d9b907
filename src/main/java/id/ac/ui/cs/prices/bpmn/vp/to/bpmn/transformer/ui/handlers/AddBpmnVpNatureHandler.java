/*
 * Handles a command that turns one selected, open project into a BPMN-VP project. execute resolves
 * the selection, maps it to a project, and passes the project to BpmnVpProjectSupport with a
 * monitor that reports nothing. A failure is logged and shown in an error dialog, and the handler
 * always returns null.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.Activator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.nature.BpmnVpProjectSupport;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class AddBpmnVpNatureHandler extends AbstractHandler {
    private static final Logger LOGGER = Logger.getLogger(AddBpmnVpNatureHandler.class.getName());

    private static final String TITLE = "Convert to BPMN-VP Project";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // getActiveShellChecked throws ExecutionException when no shell is active, so the dialogs
        // below always have a parent.
        Shell shell = HandlerUtil.getActiveShellChecked(event);
        IProject project = selectedProject(resolveSelection(event));
        if (project == null || !project.isOpen()) {
            MessageDialog.openError(shell, TITLE, "Select an open project first.");
            return null;
        }

        try {
            BpmnVpProjectSupport.convertToBpmnVpProject(project, new NullProgressMonitor());
        } catch (CoreException ex) {
            String message = "Failed to convert project \"" + project.getName() + "\" to a BPMN-VP project";
            LOGGER.log(Level.SEVERE, message, ex);
            // getDefault is null when the plug-in is not started; the platform log is skipped
            // then, but the logger entry above still records the failure.
            Activator plugin = Activator.getDefault();
            if (plugin != null) {
                plugin.getLog().log(Status.error(message, ex));
            }

            // A null or blank exception message falls back to the simple class name, so the dialog
            // never ends with an empty detail line.
            String detail = ex.getMessage() == null || ex.getMessage().isBlank()
                    ? ex.getClass().getSimpleName()
                    : ex.getMessage();
            MessageDialog.openError(shell, TITLE, message + ":\n" + detail);
        }
        return null;
    }

    /**
     * A non-empty structured menu selection wins, so the right-clicked element is used; otherwise
     * the current workbench selection is used.
     */
    static ISelection resolveSelection(ExecutionEvent event) {
        ISelection menuSelection = HandlerUtil.getActiveMenuSelection(event);
        if (menuSelection instanceof IStructuredSelection structured && !structured.isEmpty()) {
            return menuSelection;
        }
        return HandlerUtil.getCurrentSelection(event);
    }

    static IProject selectedProject(ISelection selection) {
        // A multi-element or non-structured selection yields null, which execute reports as no
        // open project being selected.
        if (!(selection instanceof IStructuredSelection structured) || structured.size() != 1) {
            return null;
        }
        Object first = structured.getFirstElement();
        IProject project = Adapters.adapt(first, IProject.class);
        if (project != null) {
            return project;
        }
        // An element that is not a project but adapts to a resource, such as a file or folder,
        // resolves to its enclosing project.
        IResource resource = Adapters.adapt(first, IResource.class);
        return resource == null ? null : resource.getProject();
    }
}
