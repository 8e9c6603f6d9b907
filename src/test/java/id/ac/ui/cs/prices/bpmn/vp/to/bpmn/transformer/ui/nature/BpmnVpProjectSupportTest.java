/*
 * Tests the wizard's and the convert command's work in BpmnVpProjectSupport on a mocked project
 * whose folders record the order in which they are created.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.nature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class BpmnVpProjectSupportTest {
    private final IProject project = mock(IProject.class);
    private final IProjectDescription description = mock(IProjectDescription.class);
    /**
     * JUnit makes a new instance for each test, so every test starts with fresh mocks and an empty
     * record of the folder paths created, in call order.
     */
    private final List<String> created = new ArrayList<>();

    @Test
    void wizardCreatesProjectWithNaturesAndFolders() throws Exception {
        folders();
        when(project.getDescription()).thenReturn(description);
        // getDescription returns the same description mock, so the natures are read from and set
        // on one object.
        when(description.getNatureIds()).thenReturn(new String[] {"other"});

        BpmnVpProjectSupport.initializeProject(project, description, new NullProgressMonitor());

        verify(project).create(any(IProjectDescription.class), any());
        verify(project).open(any());
        // The BPMN-VP nature and then the BPMN2 nature are appended after the existing one.
        assertArrayEquals(new String[] {"other", "bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature",
                "org.eclipse.bpmn2.modeler.core.bpmn2Nature"}, savedNatures());
        // src must be created before its two subfolders.
        assertEquals(List.of("src", "src/bpmnvp", "src/feature_to_bpmnvp", "out"), created);
    }

    @Test
    void convertAddsOnlyWhatIsMissing() throws Exception {
        // src exists already, so only its subfolders and out are created.
        folders("src");
        when(project.getDescription()).thenReturn(description);
        when(project.hasNature(BpmnVpProjectSupport.BPMN2_NATURE_ID)).thenReturn(true);
        when(description.getNatureIds()).thenReturn(new String[] {"a", BpmnVpProjectSupport.BPMN2_NATURE_ID});

        BpmnVpProjectSupport.convertToBpmnVpProject(project, new NullProgressMonitor());

        // The BPMN2 nature is already listed, so only the BPMN-VP nature is appended and nothing
        // is doubled.
        assertArrayEquals(new String[] {"a", BpmnVpProjectSupport.BPMN2_NATURE_ID,
                "bpmn.vp.to.bpmn.transformer.ui.bpmnVpNature"}, savedNatures());
        assertEquals(List.of("src/bpmnvp", "src/feature_to_bpmnvp", "out"), created);

        // With every nature present, addNature must not save the description again: the verify
        // below still expects exactly one setDescription call, the one from the conversion.
        when(project.hasNature(any())).thenReturn(true);
        BpmnVpProjectSupport.addNature(project, new NullProgressMonitor());
        verify(project).setDescription(any(IProjectDescription.class), any());
    }

    private String[] savedNatures() throws Exception {
        ArgumentCaptor<String[]> natures = ArgumentCaptor.forClass(String[].class);
        // Captures the array given to setNatureIds; the next verify requires exactly one
        // setDescription call.
        verify(description).setNatureIds(natures.capture());
        verify(project).setDescription(any(IProjectDescription.class), any());
        return natures.getValue();
    }

    /** Mocks the project's folders, of which the ones named exist already; creating one records it. */
    private void folders(String... existing) throws Exception {
        List<String> present = new ArrayList<>(List.of(existing));
        IFolder src = null;
        for (String path : List.of("src", "src/bpmnvp", "src/feature_to_bpmnvp", "out")) {
            IFolder folder = mock(IFolder.class);
            when(project.getFolder(path)).thenReturn(folder);
            // The answer is computed on each call, so a folder reads as existing once it has been
            // created.
            when(folder.exists()).thenAnswer(call -> present.contains(path) || created.contains(path));
            // Nested paths get the src mock as parent and top-level ones the project; src is still
            // null only for "src" itself, which has no slash.
            when(folder.getParent()).thenReturn(path.contains("/") ? src : project);
            // The first mock, the one for src, is kept as the parent of the later folders.
            src = src == null ? folder : src;
            // Creating a folder records its path, which gives the creation order checked above.
            doAnswer(call -> created.add(path)).when(folder)
                    .create(anyBoolean(), anyBoolean(), any());
        }
    }
}
