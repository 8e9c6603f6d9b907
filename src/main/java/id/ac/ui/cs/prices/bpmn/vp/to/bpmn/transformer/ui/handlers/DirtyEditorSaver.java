/*
 * Before a derivation runs, finds unsaved editors on all open workbench pages whose file belongs
 * to the chosen project or is the chosen model or configuration, asks the user once to save them,
 * and then saves them. findDirtyEditors turns each editor into an EditorTarget (workspace file,
 * absolute disk path, display label) through resolveEditorTarget, and deriveInputMatcher decides
 * whether that target is relevant. saveMatchingEditors runs the confirm-then-save step through
 * callbacks passed in, and the workspace lookups are also passed in as functions, so the dialog
 * and lookup steps can be replaced by plain functions. All members are static and keep no state
 * between calls.
 */
package id.ac.ui.cs.prices.bpmn.vp.to.bpmn.transformer.ui.handlers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

final class DirtyEditorSaver {
    private static final Logger LOGGER = Logger.getLogger(DirtyEditorSaver.class.getName());
    /**
     * Verb placed into the confirm and failure messages, as in "Save it before deriving?".
     */
    private static final String ACTION_VERB = "deriving";

    private DirtyEditorSaver() {
    }

    /**
     * Returns true when the derivation may go on: there are no workbench pages, no matching dirty
     * editors, or every matching editor was saved. Returns false when the user cancels the prompt,
     * in which case nothing is saved, or when any save fails, after the error dialog has listed
     * the files that failed.
     */
    static boolean saveBeforeDerive(Shell shell, IProject project, FeatureIdeInputs inputs) {
        List<IWorkbenchPage> pages = openWorkbenchPages();
        if (pages.isEmpty()) {
            return true;
        }

        Predicate<EditorTarget> matcher = deriveInputMatcher(project, inputs);
        List<DirtyEditor> dirtyEditors = findDirtyEditors(
                pages,
                matcher,
                DirtyEditorSaver::lookupWorkspaceFile,
                DirtyEditorSaver::lookupFilesForLocationUri);

        return saveMatchingEditors(
                dirtyEditors,
                labels -> confirmSave(shell, ACTION_VERB, labels),
                error -> MessageDialog.openError(shell, "Derive BPMN-VP to BPMN", error));
    }

    /**
     * Builds the predicate from paths normalized once, outside the per-editor loop. An editor
     * matches when its workspace file lies in the project, when its disk path lies under the
     * project's location, or when its disk path equals the model or configuration path exactly;
     * the disk checks let files opened outside the workspace still match. Path.startsWith compares
     * whole name elements, so with root /ws/proj the path /ws/proj/configs/a.xml matches but
     * /ws/proj2/model.uvl does not. A null project or null inputs only turn off the checks that
     * need them.
     */
    static Predicate<EditorTarget> deriveInputMatcher(IProject project, FeatureIdeInputs inputs) {
        Path projectRoot = project != null && project.getLocation() != null
                ? project.getLocation().toFile().toPath().toAbsolutePath().normalize()
                : null;
        Path modelPath = inputs != null && inputs.model() != null
                ? inputs.model().toAbsolutePath().normalize()
                : null;
        Path configPath = inputs != null && inputs.configuration() != null
                ? inputs.configuration().toAbsolutePath().normalize()
                : null;

        return target -> {
            if (target == null) {
                return false;
            }
            if (project != null
                    && target.workspaceFile() != null
                    && project.equals(target.workspaceFile().getProject())) {
                return true;
            }

            Path diskPath = target.diskPath();
            if (diskPath != null) {
                if (projectRoot != null && diskPath.startsWith(projectRoot)) {
                    return true;
                }
                if (modelPath != null && diskPath.equals(modelPath)) {
                    return true;
                }
                if (configPath != null && diskPath.equals(configPath)) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * Collects each dirty editor once, paired with its page and resolved target. The identity set
     * skips an editor instance that is met again on another page, and isDirty is checked again
     * because the page's array is only a snapshot. Null pages, null arrays and null entries are
     * skipped, and a null matcher or an empty page list gives an empty list.
     */
    static List<DirtyEditor> findDirtyEditors(
            List<IWorkbenchPage> pages,
            Predicate<EditorTarget> matcher,
            Function<String, IFile> workspaceFileLookup,
            Function<URI, IFile[]> locationLookup) {
        if (pages == null || pages.isEmpty() || matcher == null) {
            return List.of();
        }

        Set<IEditorPart> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DirtyEditor> matches = new ArrayList<>();
        for (IWorkbenchPage page : pages) {
            if (page == null) {
                continue;
            }
            IEditorPart[] dirty = page.getDirtyEditors();
            if (dirty == null) {
                continue;
            }
            for (IEditorPart editor : dirty) {
                if (editor == null || !editor.isDirty() || !seen.add(editor)) {
                    continue;
                }
                EditorTarget target = resolveEditorTarget(editor, workspaceFileLookup, locationLookup);
                if (matcher.test(target)) {
                    matches.add(new DirtyEditor(page, editor, target));
                }
            }
        }

        // Sorts case-insensitively by label using Locale.ROOT, so the order does not depend on the
        // user's locale; labels are never null because resolveEditorTarget always supplies one.
        // The returned list is unmodifiable.
        matches.sort(Comparator.comparing(entry -> entry.target().label().toLowerCase(Locale.ROOT)));
        return List.copyOf(matches);
    }

    /**
     * Shows the distinct labels to the confirmer once, then saves every listed editor that is
     * still dirty. An editor counts as failed when saveEditor returns false, throws a
     * RuntimeException (logged, not rethrown) or leaves the editor dirty. A failure does not stop
     * the loop, so the other editors are still saved. A null or empty list returns true without
     * calling the confirmer.
     */
    static boolean saveMatchingEditors(
            List<DirtyEditor> dirtyEditors,
            Predicate<List<String>> confirmer,
            Consumer<String> errorReporter) {
        if (dirtyEditors == null || dirtyEditors.isEmpty()) {
            return true;
        }

        List<String> labels = distinctLabels(dirtyEditors);
        if (!confirmer.test(labels)) {
            return false;
        }

        List<String> failedLabels = new ArrayList<>();
        for (DirtyEditor entry : dirtyEditors) {
            IEditorPart editor = entry.editor();
            // The list was built before the prompt, so an editor that is no longer dirty is
            // skipped and counts as saved.
            if (!editor.isDirty()) {
                continue;
            }
            boolean saved = false;
            try {
                // The false argument asks the page to save without its own per-editor
                // confirmation, since the user already agreed above.
                saved = entry.page().saveEditor(editor, false);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Failed to save editor " + entry.target().label(), ex);
            }
            if (!saved || editor.isDirty()) {
                failedLabels.add(entry.target().label());
            }
        }

        if (!failedLabels.isEmpty()) {
            // Repeated labels are reported once, in first-seen order.
            List<String> distinctFailed = new ArrayList<>(new LinkedHashSet<>(failedLabels));
            errorReporter.accept(formatFailureMessage(ACTION_VERB, distinctFailed));
            return false;
        }
        return true;
    }

    /**
     * Works out which file an editor shows by trying sources in order until one gives a result.
     * The order is an IFileEditorInput, a reflective getModelFile on the editor or on its
     * getDesignEditor result, a reflective getModelUri on the input, the platform adapters for
     * IFile or IResource, and finally an IURIEditorInput. A missing disk path is then taken from
     * the workspace file's location. A null editor gives a target with no file, no path and the
     * label "Untitled editor".
     */
    static EditorTarget resolveEditorTarget(
            IEditorPart editor,
            Function<String, IFile> workspaceFileLookup,
            Function<URI, IFile[]> locationLookup) {
        if (editor == null) {
            return new EditorTarget(null, null, "Untitled editor");
        }

        IEditorInput input = editor.getEditorInput();
        IFile workspaceFile = null;
        Path diskPath = null;

        if (input instanceof IFileEditorInput fileInput) {
            workspaceFile = fileInput.getFile();
        }

        if (workspaceFile == null) {
            workspaceFile = resolveBpmnModelerFile(editor);
        }

        if (workspaceFile == null && input != null) {
            ModelUriResult uriResult = resolveModelUri(input, workspaceFileLookup, locationLookup);
            workspaceFile = uriResult.workspaceFile();
            diskPath = uriResult.diskPath();
        }

        // Adapters are tried only when the model-URI step found neither a file nor a disk path.
        if (workspaceFile == null && diskPath == null && input != null) {
            workspaceFile = Adapters.adapt(input, IFile.class);
            if (workspaceFile == null) {
                IResource resource = Adapters.adapt(input, IResource.class);
                if (resource instanceof IFile adaptedFile) {
                    workspaceFile = adaptedFile;
                }
            }
        }

        // The location lookup can map any URI to a workspace file, but a disk path is built only
        // for the file scheme; Path.of can still reject a file URI with IllegalArgumentException,
        // which is logged and ignored.
        if (workspaceFile == null && diskPath == null && input instanceof IURIEditorInput uriInput) {
            URI uri = uriInput.getURI();
            if (uri != null) {
                workspaceFile = firstWorkspaceFile(locationLookup, uri);
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    try {
                        diskPath = Path.of(uri).toAbsolutePath().normalize();
                    } catch (IllegalArgumentException ex) {
                        LOGGER.log(Level.FINE, "Ignoring non-path URI from editor input: " + uri, ex);
                    }
                }
            }
        }

        // Fills in the disk path from the workspace file so the matcher's disk checks still work;
        // getLocation is null for a resource with no local location, which leaves diskPath null.
        if (diskPath == null && workspaceFile != null) {
            IPath location = workspaceFile.getLocation();
            if (location != null) {
                diskPath = location.toFile().toPath().toAbsolutePath().normalize();
            }
        }

        return new EditorTarget(workspaceFile, diskPath, formatLabel(workspaceFile, diskPath, editor));
    }

    /**
     * Builds the text of the save prompt, switching between singular and plural wording by list
     * size. For labels [p/model.uvl] and verb "deriving" the result is the heading, a blank line,
     * "- p/model.uvl", a blank line and "Save it before deriving?".
     */
    static String formatConfirmMessage(String actionVerb, List<String> labels) {
        StringBuilder message = new StringBuilder();
        if (labels.size() == 1) {
            message.append("The following file has unsaved changes:\n\n");
        } else {
            message.append("The following files have unsaved changes:\n\n");
        }
        for (String label : labels) {
            message.append("- ").append(label).append('\n');
        }
        message.append('\n');
        if (labels.size() == 1) {
            message.append("Save it before ").append(actionVerb).append('?');
        } else {
            message.append("Save them before ").append(actionVerb).append('?');
        }
        return message.toString();
    }

    /**
     * Builds the error text listing each failed label with singular or plural wording; two labels
     * give "Could not save the following files before deriving:", two bullet lines and "Save them
     * manually and try again.".
     */
    static String formatFailureMessage(String actionVerb, List<String> failedLabels) {
        StringBuilder message = new StringBuilder();
        if (failedLabels.size() == 1) {
            message.append("Could not save the following file before ").append(actionVerb).append(":\n\n");
        } else {
            message.append("Could not save the following files before ").append(actionVerb).append(":\n\n");
        }
        for (String label : failedLabels) {
            message.append("- ").append(label).append('\n');
        }
        message.append("\nSave ");
        message.append(failedLabels.size() == 1 ? "it" : "them");
        message.append(" manually and try again.");
        return message.toString();
    }

    /**
     * Button 0 is Save (Save All for several files) and is also the default; only pressing it
     * returns true, while Cancel or closing the dialog returns false.
     */
    private static boolean confirmSave(Shell shell, String actionVerb, List<String> labels) {
        String saveButton = labels.size() == 1 ? "Save" : "Save All";
        MessageDialog dialog = new MessageDialog(
                shell,
                "Derive BPMN-VP to BPMN",
                null,
                formatConfirmMessage(actionVerb, labels),
                MessageDialog.QUESTION,
                new String[] {saveButton, IDialogConstants.CANCEL_LABEL},
                0);
        return dialog.open() == 0;
    }

    /**
     * Keeps the first occurrence of each label in list order, so the prompt follows the sorted
     * order from findDirtyEditors without repeats.
     */
    private static List<String> distinctLabels(List<DirtyEditor> dirtyEditors) {
        Set<String> unique = new LinkedHashSet<>();
        for (DirtyEditor entry : dirtyEditors) {
            unique.add(entry.target().label());
        }
        return List.copyOf(unique);
    }

    /**
     * Gathers the pages of every workbench window; when the workbench is not running, the empty
     * result makes saveBeforeDerive return true and skip the prompt.
     */
    private static List<IWorkbenchPage> openWorkbenchPages() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return List.of();
        }

        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        if (windows == null || windows.length == 0) {
            return List.of();
        }

        List<IWorkbenchPage> pages = new ArrayList<>();
        for (IWorkbenchWindow window : windows) {
            if (window == null) {
                continue;
            }
            IWorkbenchPage[] windowPages = window.getPages();
            if (windowPages != null) {
                Collections.addAll(pages, windowPages);
            }
        }
        return pages;
    }

    /**
     * Asks the editor reflectively for getModelFile and, if that gives no IFile, asks the object
     * returned by getDesignEditor for the same. A missing method, a non-IFile result or a failed
     * call falls through to null, so editors without these methods are left to the later steps of
     * resolveEditorTarget.
     */
    private static IFile resolveBpmnModelerFile(IEditorPart editor) {
        Object directFile = invokeNoArg(editor, "getModelFile");
        if (directFile instanceof IFile file) {
            return file;
        }

        Object designEditor = invokeNoArg(editor, "getDesignEditor");
        if (designEditor != null) {
            Object designFile = invokeNoArg(designEditor, "getModelFile");
            if (designFile instanceof IFile designModelFile) {
                return designModelFile;
            }
        }

        return null;
    }

    /**
     * Reads getModelUri from the input reflectively, drops its fragment through trimFragment when
     * that call is available, and derives two results from it. When toPlatformString(true) gives a
     * non-blank string, it is resolved through the workspace lookup. When toFileString is
     * non-blank, it becomes the normalized disk path and, if no workspace file was found yet, is
     * mapped back to one through the location lookup. Either result may stay null.
     */
    private static ModelUriResult resolveModelUri(
            IEditorInput input,
            Function<String, IFile> workspaceFileLookup,
            Function<URI, IFile[]> locationLookup) {
        Object modelUri = invokeNoArg(input, "getModelUri");
        if (modelUri == null) {
            return new ModelUriResult(null, null);
        }

        Object trimmed = invokeNoArg(modelUri, "trimFragment");
        Object effectiveUri = trimmed != null ? trimmed : modelUri;

        IFile workspaceFile = null;
        Object platformObj = invokeSingleArg(effectiveUri, "toPlatformString", boolean.class, Boolean.TRUE);
        if (platformObj instanceof String platformPath
                && !platformPath.isBlank()
                && workspaceFileLookup != null) {
            workspaceFile = workspaceFileLookup.apply(platformPath);
        }

        Path diskPath = null;
        Object fileStringObj = invokeNoArg(effectiveUri, "toFileString");
        if (fileStringObj instanceof String fileString && !fileString.isBlank()) {
            try {
                diskPath = Path.of(fileString).toAbsolutePath().normalize();
                if (workspaceFile == null) {
                    workspaceFile = firstWorkspaceFile(locationLookup, diskPath.toUri());
                }
            } catch (InvalidPathException ex) {
                LOGGER.log(Level.FINE, "Ignoring invalid model URI file path: " + fileString, ex);
            }
        }

        return new ModelUriResult(workspaceFile, diskPath);
    }

    /**
     * Takes the first match when several workspace files share one location; a null lookup, a null
     * URI, or a null or empty result gives null.
     */
    private static IFile firstWorkspaceFile(Function<URI, IFile[]> locationLookup, URI uri) {
        if (locationLookup == null || uri == null) {
            return null;
        }
        IFile[] files = locationLookup.apply(uri);
        return files != null && files.length > 0 ? files[0] : null;
    }

    /**
     * Resolves a workspace path such as "/proj/model.uvl" to an IFile handle, which may name a
     * file that does not exist. A path with fewer than two segments, such as "/proj", names no
     * file, so null is returned instead of calling getFile.
     */
    private static IFile lookupWorkspaceFile(String platformPath) {
        if (platformPath == null || platformPath.isBlank()) {
            return null;
        }
        IPath path = org.eclipse.core.runtime.Path.fromPortableString(platformPath);
        if (path.segmentCount() < 2) {
            return null;
        }
        try {
            return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINE, "Workspace unavailable while resolving " + platformPath, ex);
            return null;
        }
    }

    /**
     * Returns an empty array rather than null, so the length check in firstWorkspaceFile is
     * enough.
     */
    private static IFile[] lookupFilesForLocationUri(URI uri) {
        if (uri == null) {
            return new IFile[0];
        }
        try {
            return ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
        } catch (IllegalStateException ex) {
            LOGGER.log(Level.FINE, "Workspace unavailable while resolving URI " + uri, ex);
            return new IFile[0];
        }
    }

    /**
     * Prefers the workspace path without its leading slash, so "/proj/model.uvl" becomes
     * "proj/model.uvl", then the disk path, then the editor title, then "Untitled editor". The
     * result is never null, which the sort in findDirtyEditors relies on.
     */
    private static String formatLabel(IFile workspaceFile, Path diskPath, IEditorPart editor) {
        if (workspaceFile != null && workspaceFile.getFullPath() != null) {
            String portable = workspaceFile.getFullPath().toPortableString();
            return portable.startsWith("/") ? portable.substring(1) : portable;
        }
        if (diskPath != null) {
            return diskPath.toString();
        }
        String title = editor.getTitle();
        return title != null && !title.isBlank() ? title : "Untitled editor";
    }

    /**
     * Calls a public no-argument method by name on any object. Returns null when the target is
     * null, when no such public method exists or when the call throws, so callers can probe
     * optional methods without depending on the target's type.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        Method method = findPublicMethod(target.getClass(), methodName);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Works like invokeNoArg for one argument; paramType must match the declared parameter
     * exactly, so boolean.class finds toPlatformString(boolean) but not an overload taking
     * Boolean.
     */
    private static Object invokeSingleArg(Object target, String methodName, Class<?> paramType, Object arg) {
        if (target == null) {
            return null;
        }
        Method method = findPublicMethod(target.getClass(), methodName, paramType);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, arg);
        } catch (IllegalAccessException | InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Walks up the class chain looking for the method on a public class or, failing that, on a
     * public interface that the class implements directly or through super-interfaces. A Method
     * taken from a non-public class can fail with IllegalAccessException when invoked, so
     * returning one found through a public type lets the invoke helpers call it. The first public
     * class in the chain that has the method wins, before that class's interfaces are searched.
     */
    private static Method findPublicMethod(Class<?> type, String methodName, Class<?>... paramTypes) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (Modifier.isPublic(current.getModifiers())) {
                try {
                    return current.getMethod(methodName, paramTypes);
                } catch (NoSuchMethodException ignored) {
                    // Search a public supertype that implements the requested method.
                }
            }
            for (Class<?> iface : current.getInterfaces()) {
                Method method = findPublicInterfaceMethod(iface, methodName, paramTypes);
                if (method != null) {
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first: the interface itself if it is public, then each super-interface in
     * declaration order; returns null when none of them has the method publicly.
     */
    private static Method findPublicInterfaceMethod(Class<?> iface, String methodName, Class<?>... paramTypes) {
        if (Modifier.isPublic(iface.getModifiers())) {
            try {
                return iface.getMethod(methodName, paramTypes);
            } catch (NoSuchMethodException ignored) {
                // Search inherited interfaces below.
            }
        }
        for (Class<?> superIface : iface.getInterfaces()) {
            Method method = findPublicInterfaceMethod(superIface, methodName, paramTypes);
            if (method != null) {
                return method;
            }
        }
        return null;
    }

    /**
     * Pair returned by resolveModelUri; either part may be null.
     */
    private record ModelUriResult(IFile workspaceFile, Path diskPath) {
    }

    /**
     * What an editor was resolved to: workspaceFile and diskPath may each be null, but label is
     * never null.
     */
    record EditorTarget(IFile workspaceFile, Path diskPath, String label) {
    }

    /**
     * A matched dirty editor, kept with the page that is used to save it.
     */
    record DirtyEditor(IWorkbenchPage page, IEditorPart editor, EditorTarget target) {
    }
}
