package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.Version;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Project nature for a CityEngine project :
 * 
 * 1. creates projects with their folders
 * 
 * 2. allows to detect project template version
 * 
 * 2.1 save the version number in project
 * 
 */
public class CEProjectNature implements IProjectNature {

	private static final Log	log				= Activator.getDefault().log;

	/** The nature ID for the CityEngine nature. */
	public final static String	CE_NATURE		= "com.talmetra.cityengine"; //$NON-NLS-1$

	/**
	 * Stored at the project root and holds the text of Version.VERSION.
	 */
	public final static String	VERSION_FILE	= ".version.txt"; //$NON-NLS-1$

	/** Cache of project names whose version was found to be up to date. */
	private static final Set<String> prjVersionOK = new HashSet<>();

	/** The project "owning" this nature */
	private IProject project;

	/**
	 * @see org.eclipse.core.resources.IProjectNature#configure()
	 */
	@Override
	public void configure() throws CoreException {
		// nop
	}

	/**
	 * @see org.eclipse.core.resources.IProjectNature#deconfigure()
	 */
	@Override
	public void deconfigure() throws CoreException {
		// nop
	}

	/**
	 * @see org.eclipse.core.resources.IProjectNature#getProject()
	 */
	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * @see org.eclipse.core.resources.IProjectNature#setProject(IProject)
	 */
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Creates all necessary project folders etc.
	 *
	 * @param monitor
	 * @param defaultPath
	 * @param projectName
	 * @return the newly created project
	 */
	public static IProject createProject(
			IProgressMonitor monitor,
			IPath defaultPath, String projectName) {
		IProject newProjectHandle = null;
		monitor.beginTask(
				I18N.CREATING_AppName_APP_NAME_PROJECT_.value("CityEngine"), 50); //$NON-NLS-1$

		try {
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

			monitor.subTask(I18N.CREATING_DIRECTORIES.value());
			/* Create project from workspace */
			newProjectHandle = root.getProject(projectName);
			/* Create a new project description from workspace */
			IProjectDescription projectDescription = ResourcesPlugin.getWorkspace().newProjectDescription(newProjectHandle.getName());
			/* Create Project description and set it */
			if (!Platform.getLocation().equals(defaultPath))
				projectDescription.setLocation(defaultPath);
			// An existing project is reused, so createProject also works for a project that
			// already exists.
			if (!newProjectHandle.exists())
				newProjectHandle.create(projectDescription, monitor);
			monitor.worked(10);
			/* Open created project */
			newProjectHandle.open(monitor);
			/* Add the CityEngine nature to the new Eclipse project */
			addNature(newProjectHandle, monitor);
			monitor.worked(20);
			/* Create folders inside the project */
			createProjectFolders(newProjectHandle);
			// Set before the version file is written, so writeVersionInfo encodes it as UTF-8.
			newProjectHandle.setDefaultCharset(StandardCharsets.UTF_8.name(), monitor);
			CELibProjectNature.updateLibNature(newProjectHandle);

			// The library project gets no version file.
			if (!newProjectHandle.getName().equals("ce.lib")) { //$NON-NLS-1$
				writeVersionInfo(newProjectHandle);
			}
		} catch (Throwable ex) {
			log.severe("Could not create directory.", ex); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
		return newProjectHandle;
	}

	private static void createProjectFolders(IProject newProjectHandle) {
		for (CEFolder folder : CEFolder.valuesro())
			folder.createFolder(newProjectHandle);
	}

	/**
	 * Add the CityEngine nature to the given project handle.
	 * 
	 * @param project
	 *            The handle to add the CityEngine nature to
	 * @param mon
	 * @return returns the CityEngine project nature.
	 * @throws CoreException
	 *             if an error occurred while installing the nature
	 */
	public static CEProjectNature addNature(IProject project, IProgressMonitor mon) throws CoreException {
		// Natures can only be read or changed on an open project, so null is returned otherwise.
		if (project == null || !project.isOpen())
			return null;

		if (mon == null) {
			mon = new NullProgressMonitor();
		}

		// If the lock is not obtained, the description is left unchanged and the lookup below
		// still runs.
		if (IOUtilitiesWorkspace.tryLock(project, 5000L)) {
			try {
				IProjectDescription description = project.getDescription();
				// Checking first prevents a duplicate nature ID in the description.
				if (!project.hasNature(CE_NATURE)) {
					// Inserted at index 0, which Eclipse treats as the project's primary nature.
					description.setNatureIds(
							ArrayUtilities.insert(description.getNatureIds(),
									CE_NATURE, 0));
					project.setDescription(description, mon);
				}
			} finally {
				IOUtilitiesWorkspace.unlock(project);
			}
		}
		return getCEProjectNature(project);
	}

	/**
	 * Unwraps Project Nature from an Eclipse Project
	 * 
	 * @param project
	 * @return Returns the Project Nature
	 */
	public static CEProjectNature getCEProjectNature(IProject project) {
		if (project == null || !project.isOpen())
			return null;

		try {
			IProjectNature nature = project.getNature(CE_NATURE);
			// Covers both a missing nature and a different class registered under this ID.
			if (!(nature instanceof CEProjectNature))
				return null;
			return (CEProjectNature) nature;
		} catch (CoreException e) {
			log.warning(e);
			return null;
		}

	}

	/**
	 * @param prjName
	 * @return true if the project needs to be (re-installed or modified)
	 */
	public static boolean needsProjectReinstall(String prjName) {
		if (prjVersionOK.contains(prjName))
			return false;
		IProject prj = WorkspaceResources.getWorkspaceRoot().getProject(prjName);
		// A missing project always needs installing.
		if (!prj.exists())
			return true;

		try {
			// The version file can only be read from an open project. Any failure here counts as
			// needing a reinstall.
			prj.open(null);
			boolean ret = needsProjectOverwrite(prj);
			if (!ret)
				prjVersionOK.add(prjName);
			return ret;
		} catch (Throwable e) {
			return true;
		}
	}

	private static boolean needsProjectOverwrite(final IProject project) {
		// A missing or unreadable version file gives an empty string here.
		Version.CEVersion prjVersion = new Version.CEVersion(readVersionInfo(project));
		// An older project is overwritten without asking, a newer one asks the user, and an equal
		// one is left alone.
		if (Version.VERSION.compareTo(prjVersion) > 0) {
			return true;
		} else if (Version.VERSION.compareTo(prjVersion) < 0) {
			// A one-element array, because the anonymous class cannot assign a local variable.
			final boolean[] result = new boolean[1];
			// ask the user synchronously on the SWT thread whether to downgrade
			new EXE.SYNC(ExecDomain.SWT) {
				@Override
				public void run() {
					result[0] = MessageDialog.openConfirm(
							WorkbenchUtilities.getActiveShell(true),
							I18N.REPLACE_PROJECT_project_getName.value(project.getName()),
							I18N.A_NEWER_VERSION_prjVersion_OF_project_getName_WAS_DETECTED_NIT_MAY_BE_INCOMPATIBLE_WITH_YOUR_AppName_APP_NAME_Version_VERSION_NWOULD_YOU_LIKE_TO_DOWNGRADE
							.value(prjVersion, project.getName(), "CityEngine", Version.VERSION)); //$NON-NLS-1$
				}
			};
			// Read right after the block is constructed, which relies on the SWT run having
			// completed synchronously.
			return result[0];
		}
		return false;
	}

	protected static void writeVersionInfo(IProject prj) throws CoreException {
		IFile file = prj.getFile(VERSION_FILE);
		IOUtilitiesWorkspace.copy(new ByteArrayInputStream(
				Version.VERSION.toString().getBytes(IOUtilitiesWorkspace.getCharset(file))), file);
	}

	private static String readVersionInfo(IProject prj) {
		IResource version = prj.findMember(VERSION_FILE);
		try {
			// Also rejects a null member and a folder that has the version file's name.
			if (version instanceof IFile) {
				return IOUtilitiesWorkspace.readFullyString((IFile) version);
			}
		} catch (Throwable e) {
			// nop
		}
		return "";
	}
}
