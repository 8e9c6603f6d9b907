/*
 * Tests how the convert and derive handlers turn a selection into a project, and the derive
 * handler's project checks.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.function.Function;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class HandlerSelectionTest {
    @Test
    void selectionResolvesToOneProject() {
        IProject project = mock(IProject.class);
        IFile file = mock(IFile.class);
        when(file.getProject()).thenReturn(project);

        // Both handlers must resolve a selection the same way, so each case runs against both.
        List<Function<ISelection, IProject>> handlers =
                List.of(TransformHandler::selectedProject, AddBpmnVpNatureHandler::selectedProject);
        for (Function<ISelection, IProject> handler : handlers) {
            assertEquals(project, handler.apply(new StructuredSelection(project)));
            // A selected file resolves to its project.
            assertEquals(project, handler.apply(new StructuredSelection(file)));
            // Two elements give null even when both lead to the same project.
            assertNull(handler.apply(new StructuredSelection(List.of(project, file))));
            assertNull(handler.apply(StructuredSelection.EMPTY));
            // A selection that is not structured gives null.
            assertNull(handler.apply(mock(ISelection.class)));
        }
    }

    @Test
    void deriveRejectsMissingClosedAndUnlocatedProjects() {
        IProject project = mock(IProject.class);
        when(project.getName()).thenReturn("shop");
        // Each later stub clears one failure so the next check is reached: a mock project is
        // closed and has no location by default, and null means the project passes.
        assertEquals("Select a BPMN-VP project first.", TransformHandler.validateProject(null));
        assertEquals("Project 'shop' is closed. Open it first.", TransformHandler.validateProject(project));
        when(project.isOpen()).thenReturn(true);
        assertEquals("Cannot locate project 'shop' on disk.", TransformHandler.validateProject(project));
        when(project.getLocation()).thenReturn(IPath.fromOSString("/ws/shop"));
        assertNull(TransformHandler.validateProject(project));
    }
}
