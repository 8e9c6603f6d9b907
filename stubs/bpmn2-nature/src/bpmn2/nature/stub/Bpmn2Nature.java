/*
 * Stand-in for the BPMN2 Modeler plug-in's project nature: it keeps its project and sets nothing
 * up, so that Eclipse accepts the nature id on BPMN-VP projects.
 */
package bpmn2.nature.stub;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class Bpmn2Nature implements IProjectNature {
    private IProject project;

    @Override
    public void configure() {
    }

    @Override
    public void deconfigure() {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
