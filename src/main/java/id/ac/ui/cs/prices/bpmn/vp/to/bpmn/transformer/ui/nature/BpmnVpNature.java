/*
 * The BPMN-VP project nature that plugin.xml declares as bpmnVpNature. It only keeps its project;
 * configuring and deconfiguring a project have nothing to set up.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.nature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class BpmnVpNature implements IProjectNature {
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
