/*
 * Adds a single-page new-project wizard whose finish step creates a BPMN-VP project through
 * BpmnVpProjectSupport.createProject inside a WorkspaceModifyOperation. The workbench calls init
 * and setInitializationData, which store the workbench and the extension configuration element.
 * performFinish later uses them to update the perspective and to select the new project. If
 * creation fails, the error is logged to java.util.logging and the plug-in log, shown to the user,
 * and the wizard stays open.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.wizards;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.Activator;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.nature.BpmnVpProjectSupport;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * Workbench wizard for creating a general Eclipse project with BPMN-VP scaffolding.
 *
 * <p>Uses a {@link WizardNewProjectCreationPage} for name and location; creation goes through
 * {@link BpmnVpProjectSupport#createProject}.
 */
public class NewBpmnVpProjectWizard extends Wizard
        implements INewWizard, IExecutableExtension {

    private static final Logger LOGGER = Logger.getLogger(NewBpmnVpProjectWizard.class.getName());

    private static final String PAGE_NAME = "newBpmnVpProjectPage";
    private static final String WIZARD_TITLE = "New BPMN-VP Project";
    private static final String PAGE_TITLE = "BPMN-VP Project";
    private static final String PAGE_DESCRIPTION =
            "Create a new BPMN-VP project with src/bpmnvp, src/feature_to_bpmnvp, and out folders.";

    private WizardNewProjectCreationPage mainPage;
    private IWorkbench workbench;
    private IConfigurationElement configurationElement;

    public NewBpmnVpProjectWizard() {
        setWindowTitle(WIZARD_TITLE);
        // The progress monitor is enabled because performFinish runs the creation through
        // getContainer().run, which reports to this wizard's monitor.
        setNeedsProgressMonitor(true);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Only the workbench is kept; the selection is ignored.
        this.workbench = workbench;
    }

    @Override
    public void setInitializationData(
            IConfigurationElement config, String propertyName, Object data) {
        // This configuration element is what BasicNewProjectResourceWizard.updatePerspective reads
        // after a successful finish.
        this.configurationElement = config;
    }

    @Override
    public void addPages() {
        super.addPages();
        mainPage = new WizardNewProjectCreationPage(PAGE_NAME);
        mainPage.setTitle(PAGE_TITLE);
        mainPage.setDescription(PAGE_DESCRIPTION);
        addPage(mainPage);
    }

    @Override
    public boolean performFinish() {
        String projectName = mainPage.getProjectName();
        // A null location when defaults are used makes createProject keep the workspace default
        // location.
        URI location = mainPage.useDefaults() ? null : mainPage.getLocationURI();
        // The AtomicReference carries the created project out of the anonymous operation, which
        // may run on another thread and can only capture effectively final locals.
        AtomicReference<IProject> createdProject = new AtomicReference<>();

        WorkspaceModifyOperation operation = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException {
                createdProject.set(BpmnVpProjectSupport.createProject(projectName, location, monitor));
            }
        };

        try {
            // The operation runs forked and cancelable. It reports cancellation as
            // InterruptedException and failures as InvocationTargetException.
            getContainer().run(true, true, operation);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Returning false keeps the wizard open after a cancel.
            return false;
        } catch (InvocationTargetException e) {
            // The wrapped exception, usually the CoreException from createProject, is reported.
            // The outer exception is used only when nothing is wrapped.
            Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
            String message = "Failed to create BPMN-VP project " + projectName;
            LOGGER.log(Level.SEVERE, message, cause);
            // Activator.getDefault may be null, so the plug-in log is written only when the
            // activator is present.
            Activator activator = Activator.getDefault();
            if (activator != null) {
                activator.getLog().log(Status.error(message, cause));
            }
            // A blank or null message falls back to the exception's simple class name, so a
            // NullPointerException with no message is shown as "NullPointerException".
            String detail = cause.getMessage() != null && !cause.getMessage().isBlank()
                    ? cause.getMessage()
                    : cause.getClass().getSimpleName();
            MessageDialog.openError(getShell(), WIZARD_TITLE,
                    "Could not create BPMN-VP project \"" + projectName + "\":\n" + detail);
            return false;
        }

        if (configurationElement != null) {
            BasicNewProjectResourceWizard.updatePerspective(configurationElement);
        }

        // Reveal the new project only when one was created and a workbench window is available.
        IProject project = createdProject.get();
        IWorkbenchWindow window = workbench == null ? null : workbench.getActiveWorkbenchWindow();
        if (project != null && window != null) {
            BasicNewResourceWizard.selectAndReveal(project, window);
        }

        // Returning true closes the wizard, even if the project could not be revealed.
        return true;
    }

}
