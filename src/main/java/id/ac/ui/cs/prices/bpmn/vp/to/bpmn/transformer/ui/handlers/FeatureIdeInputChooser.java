/*
 * Lets the user pick the model and configuration for a derivation. It first lists open workspace
 * projects that contain model.uvl and a configs folder, then lists every .xml file found anywhere
 * under the chosen project's configs folder. The choice is returned as the project name plus
 * absolute disk paths in a FeatureIdeInputs; any cancel or error yields null after the relevant
 * dialog. Every dialog uses the shell given to the constructor.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

final class FeatureIdeInputChooser {
    private static final String MODEL_FILE = "model.uvl";
    private static final String CONFIGS_FOLDER = "configs";
    private static final String CONFIG_EXTENSION = "xml";

    /**
     * Parent shell for every dialog this chooser opens.
     */
    private final Shell shell;

    FeatureIdeInputChooser(Shell shell) {
        this.shell = shell;
    }

    /**
     * Loops between choosing a project and choosing a configuration. Cancelling the project list
     * ends with null, and when no configuration is chosen the user is asked whether to pick
     * another project. A CoreException from listing the configs folder passes to the caller.
     */
    FeatureIdeInputs choose() throws CoreException {
        List<IProject> projects = featureIdeProjects();
        if (projects.isEmpty()) {
            MessageDialog.openError(shell, "Derive BPMN-VP to BPMN",
                    "No FeatureIDE project in the workspace. It needs a " + MODEL_FILE
                            + " file and a " + CONFIGS_FOLDER + " folder.");
            return null;
        }
        while (true) {
            IProject project = chooseProject(projects);
            if (project == null) {
                return null;
            }
            IFile configuration = chooseConfiguration(project);
            if (configuration != null) {
                // getLocation is null when the workspace cannot map the resource to a local file
                // system path. model.uvl existed when the project was listed, but it is looked up
                // again here.
                IPath modelLocation = project.getFile(MODEL_FILE).getLocation();
                if (modelLocation == null) {
                    MessageDialog.openError(shell, "Derive BPMN-VP to BPMN",
                            "Cannot locate " + project.getName() + "/" + MODEL_FILE + " on disk.");
                    return null;
                }
                IPath configLocation = configuration.getLocation();
                if (configLocation == null) {
                    MessageDialog.openError(shell, "Derive BPMN-VP to BPMN",
                            "Cannot locate configuration " + configuration.getFullPath() + " on disk.");
                    return null;
                }
                return new FeatureIdeInputs(
                        project.getName(),
                        modelLocation.toPath(),
                        configLocation.toPath());
            }
            boolean retry = MessageDialog.openQuestion(shell, "Derive BPMN-VP to BPMN",
                    "No configuration chosen.\nChoose a different FeatureIDE project?");
            if (!retry) {
                return null;
            }
        }
    }

    /**
     * Only open projects are checked, and both the model file and the configs folder must exist.
     */
    private static List<IProject> featureIdeProjects() {
        List<IProject> projects = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (project.isOpen()
                    && project.getFile(MODEL_FILE).exists()
                    && project.getFolder(CONFIGS_FOLDER).exists()) {
                projects.add(project);
            }
        }
        return projects;
    }

    private IProject chooseProject(List<IProject> projects) {
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((IProject) element).getName();
            }
        });
        dialog.setTitle("Choose FeatureIDE Project");
        dialog.setMessage("Project with " + MODEL_FILE + " and a " + CONFIGS_FOLDER + " folder:");
        dialog.setElements(projects.toArray());
        dialog.setMultipleSelection(false);
        return dialog.open() == Window.OK ? (IProject) dialog.getFirstResult() : null;
    }

    private IFile chooseConfiguration(IProject project) throws CoreException {
        IFolder configs = project.getFolder(CONFIGS_FOLDER);
        List<IFile> files = new ArrayList<>();
        collectConfigurations(configs, files);
        if (files.isEmpty()) {
            MessageDialog.openError(shell, "Derive BPMN-VP to BPMN",
                    "No .xml configuration in " + configs.getFullPath() + ".");
            return null;
        }
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(shell, new LabelProvider() {
            @Override
            public String getText(Object element) {
                // Shows paths relative to the configs folder, so /proj/configs/sub/a.xml appears
                // as sub/a.xml.
                return ((IFile) element).getFullPath().makeRelativeTo(configs.getFullPath()).toString();
            }
        });
        dialog.setTitle("Choose Configuration");
        dialog.setMessage("Configuration in " + project.getName() + "/" + CONFIGS_FOLDER + ":");
        dialog.setElements(files.toArray());
        dialog.setMultipleSelection(false);
        return dialog.open() == Window.OK ? (IFile) dialog.getFirstResult() : null;
    }

    /**
     * Walks the folder and its nested containers depth-first, in the order members returns them.
     * The extension test ignores case, so A.XML counts; a file with no extension gives null, which
     * equalsIgnoreCase rejects.
     */
    private static void collectConfigurations(IContainer container, List<IFile> files) throws CoreException {
        for (IResource member : container.members()) {
            if (member instanceof IFile file && CONFIG_EXTENSION.equalsIgnoreCase(file.getFileExtension())) {
                files.add(file);
            } else if (member instanceof IContainer child) {
                collectConfigurations(child, files);
            }
        }
    }
}
