package com.talmetra.lang.cga;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEUtilities;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;

import org.corebounce.caf.FileExistsMarker;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.ui.IEditorPart;

/**
 * Helpers for resolving and verifying paths inside project folders.
 */
public class CEProjectFolders {

	/**
	 * Shared logger from the plug-in activator, so all project-folder helpers log to the same
	 * place.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * Returns the project, containing the provided editor, if any.
	 * 
	 * @param editor
	 * @return
	 */
	private static IProject getProject(IEditorPart editor) {
		IResource resource = getResource(editor);
		return resource == null ? null : resource.getProject();
	}

	private static IResource getResource(IEditorPart editor) {
		// A null editor gives a null resource, and every editor-based overload below accepts that
		// and passes the null on.
		return editor == null ? null : EditorUtilities.getResource(editor.getEditorInput());
	}

	/**
	 * Returns the resources container associated with the folder or the corresponding
	 * editor's resource.
	 * 
	 * @param folder
	 *            the folder
	 * @param editor
	 *            the editor
	 * @param create
	 *            set to fall back to the workspace root if no folder is found
	 */
	public static IContainer getContainer(CEFolder folder, IEditorPart editor, boolean create) {
		return getContainer(folder, getProject(editor), create);
	}

	/**
	 * Returns the resources container associated with the folder or the corresponding
	 * editor's resource.
	 * 
	 * @param folder
	 *            the folder
	 * @param projectOrResource
	 *            project or resource
	 * @param create
	 *            set to fall back to the workspace root if no folder is found
	 * @return the container, workbench root, or null
	 */
	public static IContainer getContainer(CEFolder folder, IProject projectOrResource, boolean create) {
		// The folder lookup always gets true, whatever `create` is. `create` only decides whether
		// a missing folder falls back to the workspace root.
		IFolder ifolder = projectOrResource == null ? null : folder.getFolder(projectOrResource, true);
		// With create false, callers must handle null: no project, or no folder for this type.
		if (create)
			return ifolder != null ? ifolder : WorkspaceResources.getWorkspaceRoot();
		else
			return ifolder;
	}

	/**
	 * Returns a string representation for `resource`, relative to a project
	 * folder matching `type`.
	 * 
	 * @param type
	 * @param editor
	 * @param resource
	 * @return
	 */
	public static String toString(CEFolder type, IEditorPart editor, IResource resource) {
		return toString(type, getResource(editor), resource);
	}

	/**
	 * Returns a string representation for `resource`, relative to a project
	 * folder matching `type`.
	 * 
	 * @param type
	 * @param projectResource
	 * @param resource
	 * @return
	 */
	public static String toString(CEFolder type, IResource projectResource, IResource resource) {
		return CEUtilities.toString(type, projectResource, resource);
	}

	/**
	 * Resolves a resource's path in the context of the folder corresponding to `category'.
	 * 
	 * @param category
	 * @param editor
	 * @param resourceRef
	 * @param create
	 *            set to create the file and its containing folders
	 * @return
	 */
	public static IFile resolveFile(CEFolder category, IEditorPart editor, String resourceRef, boolean create) {
		return resolveFile(category, getProject(editor), resourceRef, create);
	}

	/**
	 * Resolves a resource's path in the context of the folder corresponding to `type'.
	 * 
	 * @param type
	 * @param projectResource
	 * @param resourceRef
	 * @param create
	 *            set to create the file and its containing folders
	 */
	public static IFile resolveFile(CEFolder type, IResource projectResource, Path resourceRef, boolean create) {
		// A null Path is passed on as a null string and not converted.
		return resolveFile(type, projectResource, resourceRef == null ? null : TextUtilities.toString(resourceRef),
				create);
	}

	/**
	 * Resolves a resource's path in the context of the folder corresponding to `type'.
	 * 
	 * @param type
	 * @param projectResource
	 * @param resourceRef
	 * @param create
	 *            set to create the file and its containing folders
	 */
	public static IFile resolveFile(CEFolder type, IResource projectResource, String resourceRef, boolean create) {
		return CEClient.resolveFile(type, projectResource, resourceRef, create);
	}

	/**
	 * Resolves a resource's path in the context of the folder corresponding to `category'.
	 * 
	 * @param category
	 * @param editor
	 * @param resourceRef
	 * @param create
	 *            set to create the folder and its containing folders
	 * @return the folder for that resource, or a possible parent if resourceRef
	 *         contains a file component, or null the parent cannot be
	 *         determined
	 */
	public static IContainer resolveContainer(CEFolder category, IEditorPart editor, String resourceRef,
			boolean create) {
		return resolveContainer(category, getProject(editor), resourceRef, create);
	}

	/**
	 * Resolves a resource's path in the context of the folder corresponding to `type'.
	 * 
	 * @param type
	 * @param projectResource
	 * @param resourceRef
	 * @param create
	 *            set to create the folder and its containing folders
	 * @return the folder for that resource, or a possible parent if resourceRef
	 *         contains a file component, or null the parent cannot be
	 *         determined
	 */
	public static IContainer resolveContainer(CEFolder type, IResource projectResource, String resourceRef,
			boolean create) {
		return CEClient.resolveContainer(type, projectResource, resourceRef, create);
	}

	/**
	 * Returns a File for the specified folder, creating the folders if
	 * necessary.
	 * 
	 * @param folder
	 * @param editor
	 * @param create
	 *            set to create the resource if it does not exist
	 * @return the folder
	 */
	public static File getFSFolder(CEFolder folder, IEditorPart editor, boolean create) {
		return getFSFolder(folder, getResource(editor), create);
	}

	/**
	 * Returns a File for the specified folder, creating the folders if
	 * necessary.
	 * 
	 * @param folder
	 * @param projectResource
	 * @param create
	 *            set to create the resource if it does not exist
	 * @return the folder
	 */
	public static File getFSFolder(CEFolder folder, IResource projectResource, boolean create) {
		return WorkspaceResources.toFile(folder.getFolder(projectResource, create));
	}

	/**
	 * Adjust the selection according to the folder context.
	 * 
	 * @param type
	 * @param editor
	 * @return
	 */
	public static ISelection adjustSelection(CEFolder type, IEditorPart editor, ISelection selection,
			boolean isNewDialog) {
		/*
		 * Use the first resource of the selection, if any.
		 */
		IResource navigatorSelection = null;
		// Only the first IResource in the selection is used, and any others are ignored.
		for (Object element : SelectionUtilities.elements(selection))
			if (element instanceof IResource) {
				navigatorSelection = (IResource) element;
				break;
			}

		// The navigator selection wins when there is no editor or when a new-resource dialog is
		// opening. Otherwise the editor's project folder takes priority.
		if (navigatorSelection != null && (editor == null || isNewDialog)) {
			return new StructuredSelection(type.getFolder(navigatorSelection, false));
		}

		// Null when the editor has no project or the project has no folder of this type.
		IContainer container = getContainer(type, editor, false);
		if (container != null)
			return new StructuredSelection(container);

		// With no resource in the selection, the editor's own resource is used instead.
		if (navigatorSelection == null) {
			navigatorSelection = EditorUtilities.getResource(editor);
		}
		// Every return value is a StructuredSelection, possibly EMPTY, which getPath depends on
		// for its cast.
		return navigatorSelection != null ? new StructuredSelection(
				type.getFolder(navigatorSelection, false))
				: StructuredSelection.EMPTY;
	}

	public static VerifyListener folderExists(
			final CEFolder type, final IEditorPart editor) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				// Passing false resolves the path without creating the folder or its parents.
				IContainer container = resolveContainer(type, editor, text, false);
				if (container != null && container.exists())
					return true;
				return false;
			}

			public String getErrorMessage() {
				return FileExistsMarker.errorText(I18N.FOLDER.value(), null);
			}
		};
	}

	public static VerifyListener fileExists(
			final CEFolder type, final IEditorPart editor) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				// As in folderExists, create=false leaves the file and its folders as they are.
				IFile file = resolveFile(type, editor, text, false);
				if (file != null && file.exists())
					return true;
				return false;
			}

			public String getErrorMessage() {
				return FileExistsMarker.errorText(I18N.FILE.value(), null);
			}
		};
	}

	public static IPath getPath(
			final CEFolder type, final IEditorPart editor, final ISelection selection) {
		// The cast holds because adjustSelection only returns StructuredSelection. With EMPTY,
		// getFirstElement is null and the path is null.
		IResource container = (IResource) ((StructuredSelection) adjustSelection(type, editor, selection,
				false)).getFirstElement();
		return container != null ? container.getFullPath() : null;
	}

	/**
	 * Checks whether a file or container would be valid inside `type`.
	 * 
	 * @param type
	 * @param editor
	 * @param path
	 * @return
	 */
	public static VerifyListener validPath(final CEFolder type, final IEditorPart editor, final String path) {
		return validPath(type, getProject(editor), path);
	}

	/**
	 * Checks whether a file or container would be valid inside `type`.
	 * 
	 * @param type
	 * @param projectResource
	 * @param path
	 * @return
	 */
	public static VerifyListener validPath(final CEFolder type, final IResource projectResource, final String path) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				try {
					// The path is first read as a file. If it resolves, the result depends only on
					// whether its parent exists. The container reading below runs only when file
					// resolution throws.
					IFile file = resolveFile(type, projectResource, text, false);
					if (file != null && file.getParent().exists())
						return true;
					return false;
				} catch (Exception e) {
				}

				try {
					// This is reached only after the file attempt threw. Exceptions here also fall
					// through to false.
					IContainer container = resolveContainer(type, projectResource, text, false);
					if (container != null && container.getParent().exists())
						return true;
					return false;
				} catch (Exception e) {
				}

				return false;
			}

			public String getErrorMessage() {
				return I18N.NOT_A_VALID_PATH.value();
			}
		};
	}

	/**
	 * Verifies that the target location does not yet exist
	 * 
	 * @param type
	 * @param editor
	 * @param filePath
	 * @return
	 */
	public static VerifyListener fileDoesNotExist(final CEFolder type, final IEditorPart editor, final String filePath) {
		return new InputVerifiers.AbstractVerifier() {
			@Override
			public boolean isValid(String text) {
				// A path that cannot be resolved counts as not existing. Existence is checked on
				// the file system location, not in the workspace tree.
				IFile file = resolveFile(type, editor, text, false);
				if (file != null)
					return !file.getLocation().toFile().exists();
				return true;
			}

			public String getErrorMessage() {
				return I18N.FILE_ALREADY_EXISTS.value();
			}
		};
	}
}
