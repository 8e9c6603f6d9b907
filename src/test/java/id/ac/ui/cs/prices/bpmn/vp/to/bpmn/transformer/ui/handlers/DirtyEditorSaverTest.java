/*
 * Tests which editors DirtyEditorSaver treats as derive inputs, and its confirm-then-save step.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers.DirtyEditorSaver.DirtyEditor;
import id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers.DirtyEditorSaver.EditorTarget;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.Test;

class DirtyEditorSaverTest {
    @Test
    void matchesEditorsOfTheProjectAndTheChosenInputs() {
        IProject project = mock(IProject.class);
        when(project.getLocation()).thenReturn(IPath.fromOSString("/ws/shop"));
        IFile file = mock(IFile.class);
        when(file.getProject()).thenReturn(project);
        FeatureIdeInputs inputs = new FeatureIdeInputs("fm", Path.of("/ws/fm/model.uvl"), Path.of("/ws/fm/configs/a.xml"));
        // The matcher is built from the BPMN-VP project and the chosen FeatureIDE inputs.
        Predicate<EditorTarget> matcher = DirtyEditorSaver.deriveInputMatcher(project, inputs);

        // An editor on a workspace file of the project matches with no path at all.
        assertTrue(matcher.test(new EditorTarget(file, null, "shop/a.bpmn")));
        // A path below the project location /ws/shop matches.
        assertTrue(matcher.test(new EditorTarget(null, Path.of("/ws/shop/src/bpmnvp/a.bpmn"), "a")));
        // The chosen model.uvl and configuration match although they lie in another project.
        assertTrue(matcher.test(new EditorTarget(null, Path.of("/ws/fm/model.uvl"), "m")));
        assertTrue(matcher.test(new EditorTarget(null, Path.of("/ws/fm/configs/a.xml"), "c")));
        // /ws/shop2 begins with the text /ws/shop but is not inside it, so it must not match.
        assertFalse(matcher.test(new EditorTarget(null, Path.of("/ws/shop2/a.bpmn"), "b")));
        // Another configuration of the same FeatureIDE project is not an input and does not match.
        assertFalse(matcher.test(new EditorTarget(null, Path.of("/ws/fm/configs/b.xml"), "d")));
    }

    @Test
    void savesAfterConfirmingAndReportsFailures() {
        IWorkbenchPage page = mock(IWorkbenchPage.class);
        IEditorPart saved = dirtyEditor(page, true);
        IEditorPart failed = dirtyEditor(page, false);
        IEditorPart clean = mock(IEditorPart.class);
        List<DirtyEditor> editors = List.of(entry(page, clean, "a"), entry(page, failed, "b"), entry(page, saved, "c"));
        List<String> errors = new ArrayList<>();

        // Declining the confirmation saves nothing and returns false.
        assertFalse(DirtyEditorSaver.saveMatchingEditors(editors, labels -> false, errors::add));
        verify(page, never()).saveEditor(saved, false);

        // The confirmation gets the labels in list order; after it the failed save is reported and
        // the result is false.
        assertFalse(DirtyEditorSaver.saveMatchingEditors(editors, labels -> labels.equals(List.of("a", "b", "c")),
                errors::add));
        verify(page).saveEditor(saved, false);
        verify(page, never()).saveEditor(clean, false);
        // Only b is reported: the clean editor is not saved, and the saved one reads as clean
        // afterwards.
        assertEquals(List.of("Could not save the following file before deriving:\n\n- b\n\n"
                + "Save it manually and try again."), errors);

        // A list holding only a clean editor gives true.
        assertTrue(DirtyEditorSaver.saveMatchingEditors(List.of(entry(page, clean, "a")), labels -> true, errors::add));
    }

    private static IEditorPart dirtyEditor(IWorkbenchPage page, boolean saves) {
        IEditorPart editor = mock(IEditorPart.class);
        // The first isDirty call answers true and every later one !saves, so after its save a
        // saved editor reads as clean and a failed one stays dirty.
        when(editor.isDirty()).thenReturn(true, !saves);
        // The false argument asks saveEditor not to prompt, and its result is the outcome this
        // test chooses.
        when(page.saveEditor(editor, false)).thenReturn(saves);
        return editor;
    }

    private static DirtyEditor entry(IWorkbenchPage page, IEditorPart editor, String label) {
        // Saving needs no file or path, only the label that the confirmation receives and the
        // error names.
        return new DirtyEditor(page, editor, new EditorTarget(null, null, label));
    }
}
