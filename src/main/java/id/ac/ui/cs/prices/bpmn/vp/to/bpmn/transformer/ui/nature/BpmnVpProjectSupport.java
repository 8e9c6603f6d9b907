/*
 * Builds or converts Eclipse projects into BPMN-VP projects by making sure they are created, open,
 * carry every nature in PROJECT_NATURES, and contain every folder in PROJECT_FOLDERS.
 * createProject builds a project description and hands off to initializeProject. initializeProject
 * and convertToBpmnVpProject both run addNature and then ensureProjectFolders, so each step is
 * idempotent and only fills in what is missing. Progress for each stage is split out of a
 * SubMonitor.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.nature;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/** Owns BPMN-VP Eclipse project setup apart from workbench wizard page concerns. */
public final class BpmnVpProjectSupport {

    public static final String BPMN2_NATURE_ID = "org.eclipse.bpmn2.modeler.core.bpmn2Nature";
    public static final List<String> PROJECT_NATURES = List.of(
            "bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature",
            BPMN2_NATURE_ID);
    /**
     * Parents come before their children here, so when "src/bpmnvp" is processed its parent "src"
     * already exists.
     */
    public static final List<String> PROJECT_FOLDERS = List.of(
            "src",
            "src/bpmnvp",
            "src/feature_to_bpmnvp",
            "out");

    private BpmnVpProjectSupport() {
    }

    /** Creates and initializes a general Eclipse project with BPMN-VP project scaffolding. */
    public static IProject createProject(String projectName, URI location, IProgressMonitor monitor)
            throws CoreException {
        Objects.requireNonNull(projectName, "projectName");

        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject(projectName);
        IProjectDescription description = workspace.newProjectDescription(project.getName());
        // A null location leaves the description at the workspace default location.
        if (location != null) {
            description.setLocationURI(location);
        }
        return initializeProject(project, description, monitor);
    }

    /** Creates or opens a project and then applies BPMN-VP project metadata. */
    public static IProject initializeProject(IProject project, IProjectDescription description,
            IProgressMonitor monitor) throws CoreException {
        Objects.requireNonNull(project, "project");

        // There are four ticks: create, open, natures, and folders. The branches that skip create
        // or open call worked(1), so the total still adds up to four.
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Creating BPMN-VP project " + project.getName(), 4);
        if (!project.exists()) {
            if (description != null) {
                project.create(description, subMonitor.split(1));
            } else {
                project.create(subMonitor.split(1));
            }
        } else {
            subMonitor.worked(1);
        }

        // The project must be open before the next steps, because reading or setting its
        // description and creating folders need an open project.
        if (!project.isOpen()) {
            project.open(subMonitor.split(1));
        } else {
            subMonitor.worked(1);
        }

        addNature(project, subMonitor.split(1));
        ensureProjectFolders(project, subMonitor.split(1));
        return project;
    }

    public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
        Objects.requireNonNull(project, "project");

        // This fast path returns without touching the description when every required nature is
        // already present.
        boolean hasAllNatures = true;
        for (String requiredNatureId : PROJECT_NATURES) {
            if (!project.hasNature(requiredNatureId)) {
                hasAllNatures = false;
                break;
            }
        }
        if (hasAllNatures) {
            return;
        }

        IProjectDescription description = project.getDescription();
        String[] existingNatures = description.getNatureIds();
        // A null nature array is treated as empty, so the merge below always has an array to copy.
        if (existingNatures == null) {
            existingNatures = new String[0];
        }

        List<String> updatedNatures = new ArrayList<>(existingNatures.length + PROJECT_NATURES.size());
        Set<String> presentNatures = new HashSet<>();
        for (String natureId : existingNatures) {
            updatedNatures.add(natureId);
            presentNatures.add(natureId);
        }

        boolean changed = false;
        for (String requiredNatureId : PROJECT_NATURES) {
            // Existing natures keep their order, and only missing ones are appended; the set
            // blocks duplicates. For example, existing [A, bpmn2Nature] becomes [A, bpmn2Nature,
            // bpmnVpNature].
            if (presentNatures.add(requiredNatureId)) {
                updatedNatures.add(requiredNatureId);
                changed = true;
            }
        }
        if (!changed) {
            return;
        }

        // The description is written back only when something was added, so an unchanged project
        // gets no description update.
        description.setNatureIds(updatedNatures.toArray(String[]::new));
        project.setDescription(description, monitor);
    }

    public static void ensureProjectFolders(IProject project, IProgressMonitor monitor) throws CoreException {
        Objects.requireNonNull(project, "project");

        SubMonitor subMonitor = SubMonitor.convert(monitor, "Scaffolding BPMN-VP folders", PROJECT_FOLDERS.size());
        for (String folderPath : PROJECT_FOLDERS) {
            IFolder folder = project.getFolder(folderPath);
            ensureFolder(folder, subMonitor.split(1));
        }
    }

    /** Converts an existing project in place by adding the natures and missing folders. */
    public static void convertToBpmnVpProject(IProject project, IProgressMonitor monitor) throws CoreException {
        Objects.requireNonNull(project, "project");

        SubMonitor subMonitor = SubMonitor.convert(monitor, "Converting project to BPMN-VP", 2);
        addNature(project, subMonitor.split(1));
        ensureProjectFolders(project, subMonitor.split(1));
    }

    /**
     * This checks only the BPMN-VP nature id, not the BPMN2 nature, and it returns false for null
     * or closed projects before hasNature is called.
     */
    public static boolean hasNature(IProject project) throws CoreException {
        return project != null && project.isOpen()
                && project.hasNature("bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature");
    }

    private static void ensureFolder(IFolder folder, IProgressMonitor monitor) throws CoreException {
        if (folder.exists()) {
            return;
        }

        // There are two ticks: one for creating a missing parent and one for this folder. When the
        // parent exists, the first tick is marked as worked.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
        IContainer parent = folder.getParent();
        // The recursion creates missing parent folders from the top down, so a path like "a/b/c"
        // in a bare project creates "a", then "a/b", then "a/b/c".
        if (parent instanceof IFolder parentFolder && !parentFolder.exists()) {
            ensureFolder(parentFolder, subMonitor.split(1));
        } else {
            subMonitor.worked(1);
        }
        folder.create(false, true, subMonitor.split(1));
    }
}
