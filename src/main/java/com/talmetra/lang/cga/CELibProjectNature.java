/*
 * Manages the library project "ce.lib": a ResourceMonitor set up in the static initializer watches
 * the workspace root and every project, and updateLibNature adds or removes LIB_NATURE by project
 * file extension. blockUntilCELibIsInstalled creates or refreshes ce.lib, then copies rule files
 * from two bundles and compiles them, adds missing panorama and map images, and, unless a minimal
 * library is requested, adds the versioned webviewer. A static flag lets that install run at most
 * once per class load. The public getters resolve files in the rules, maps and data folders of
 * ce.lib and open the project first when it is closed.
 */
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.Version;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.IResourceListener;
import org.corebounce.io.ResourceMonitor;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class CELibProjectNature extends CEProjectNature {

    /**
     * Taken from Activator.getDefault, so loading this class also creates the activator if none
     * exists yet.
     */
    private static final Log log = Activator.getDefault().log;

    /**
     * Nature identifier.
     */
    public static final String LIB_NATURE = "com.talmetra.cityengine.lib";
    /**
     * Names of files resolved inside the rules folder of ce.lib through getCELibRuleFile.
     */
    public static final String CE_SHAPE_LIB = "_shapes_.cga";
    private static final String CE_CGA_LIB = "_ce_.cga";
    public static final String LIB_RESOURCE_ROOT = "ce_lib_resources";
    /**
     * Source folder inside the bundle. installWebViewerFiles cuts off LIB_RESOURCE_ROOT plus one
     * separator, so the entries land under WEBVIEWER_DST_PATH in the project.
     */
    public static final String WEBVIEWER_SRC_PATH = LIB_RESOURCE_ROOT + "/webviewer";
    public static final String WEBVIEWER_DST_PATH = "webviewer";
    /**
     * rules
     */
    public static final String CE_STREET_INTEGRATION = "Graph Analysis Visualization.cga";
    public static final String RULE_TERRAIN_SMOOTH_SIMPLIFY = "TERRAIN_SMOOTH_SIMPLIFY";
    public static final String RULE_TERRAIN_SMOOTH = "TERRAIN_SMOOTH";
    public static final String RULE_IDENTITY = "IDENTITY";
    public static final String RULE_SETBACK_SAME = "SETBACK_SAME";
    public static final String RULE_SETBACK_PER_EDGE = "SETBACK_PER_EDGE";
    /**
     * attributes
     */
    public static final String ATTR_SETBACK_SAME = "SETBACK_SAME_ATTR";
    public static final String ATTR_SETBACK_PER_EDGE = "SETBACK_PER_EDGE_ATTR";
    public static final String ATTR_SETBACK_REMAINDER = "SETBACK_REMAINDER";
    /**
     * the path to the preview panoramas in the ce.lib project
     */
    public static final String CE_PANORAMA_FOLDER = "panoramas";
    public static final String[] CE_PANORAMA_NAMES = {
        "BlueSky",
        "CloudySky",
        "DawnSky",
        "DuskSky",
        "NightSky",
        "SunnySky"
    };
    /**
     * the extensions of the preview files
     */
    public static final String CE_ENVIRONMENT_MAP_EXT = ".env.jpg";
    public static final String CE_REFLECTION_MAP_EXT = ".refl.jpg";
    /**
     * Built from the first panorama name, giving ce.lib/<maps folder>/panoramas/BlueSky.env.jpg
     * and, on the next line, the same path ending in .refl.jpg.
     */
    public static final String CE_DEFAULT_ENVIRONMENT_MAP = "ce.lib/" + CEFolder.MAPS.toString() + '/' + CE_PANORAMA_FOLDER + '/' + CE_PANORAMA_NAMES[0] + CE_ENVIRONMENT_MAP_EXT;
    public static final String CE_DEFAULT_REFLECTION_MAP = "ce.lib/" + CEFolder.MAPS.toString() + '/' + CE_PANORAMA_FOLDER + '/' + CE_PANORAMA_NAMES[0] + CE_REFLECTION_MAP_EXT;
    private static final String[] CE_MAP_NAMES = {
        "white64x64.png",
        "flat.png"
    };
    /**
     * Shared by the static initializer below; it drives updateLibNature for added or moved
     * projects.
     */
    private static ResourceMonitor monitor = new ResourceMonitor("celib");
    /**
     * a flag needed to prevent starting the installation of ce.lib twice.
     */
    private static boolean installingCeLib = false;
    /**
     * System wide env variable - minimal library/view
     */
    private static final String CITYENGINE_CE_LIB_MINIMAL_KEY = "CITYENGINE_CE_LIB_MINIMAL";
    /**
     * Each switch is on only when its value equals "1" exactly; any other value or an absent key
     * leaves it off.
     */
    private static final String CITYENGINE_CE_LIB_MINIMAL_VAL = "1";
    /**
     * System wide env variable - minimal library without view
     */
    private static final String CITYENGINE_LIB_MINIMAL_KEY = "CITYENGINE_LIB_MINIMAL";
    private static final String CITYENGINE_LIB_MINIMAL_VAL = "1";

    static {

        // The root is watched so that new projects show up, and each existing project is watched
        // with IGNORE_CHILDREN so that only project-level events arrive.
        monitor.addResource(WorkspaceResources.getWorkspaceRoot(), ResourceMonitor.FIRE_EVENT);

        for (IProject p : WorkspaceResources.getWorkspaceRoot().getProjects()) {
            monitor.addResource(p, ResourceMonitor.FIRE_EVENT | ResourceMonitor.IGNORE_CHILDREN);
        }

        monitor.addResourceListener(new IResourceListener() {

            @Override
            public void resourcesRemoved(Collection<IResource> removed) {
            }

            @Override
            public void resourceMoved(IResource from, IResource to) {
                // A move counts as adding the destination, so a renamed project has its nature
                // decided again; renaming a project to one ending in ".lib" gives it LIB_NATURE.
                resourcesAdded(Collections.singleton(to));
            }

            @Override
            public void resourcesChanged(Collection<IResource> changed) {
            }

            @Override
            public void resourcesContentChanged(Collection<IResource> contentChanged) {
            }

            @Override
            public void resourcesAdded(Collection<IResource> added) {
                // Only IProject resources are handled; added files and folders are ignored.
                for (IResource r : added) {
                    if (r instanceof IProject) {
                        updateLibNature((IProject) r);
                    }
                }
            }
        }, EnumSet.of(
                ResourceMonitor.ResourceChange.ADDED,
                ResourceMonitor.ResourceChange.MOVED
                ));

    }

    /**
     * The base nature is added first, even before the null and closed checks that then return
     * null.
     */
    public static CELibProjectNature addNature(IProject project, IProgressMonitor monitor) throws CoreException {

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        CEProjectNature.addNature(project, monitor);

        if (project == null || !project.isOpen()) {
            return null;
        }

        // The description is read before the lock is taken, and the nature is inserted at index 0
        // so it becomes the first nature. If the lock is not obtained within 5000 ms, the
        // description stays unchanged and the current nature, possibly null, is still returned.
        IProjectDescription description = project.getDescription();

        if (IOUtilitiesWorkspace.tryLock(project, 5000)) {
            try {
                if (!project.hasNature(LIB_NATURE)) {
                    description.setNatureIds(ArrayUtilities.insert(description.getNatureIds(), LIB_NATURE, 0));
                    project.setDescription(description, monitor);
                }
            } finally {
                IOUtilitiesWorkspace.unlock(project);
            }
        }

        return getLibProjectNature(project);

    }

    /**
     * Removes only LIB_NATURE; the base nature added by addNature stays in place.
     */
    public static void removeNature(IProject project, IProgressMonitor monitor) throws CoreException {

        if (project == null || !project.isOpen()) {
            return;
        }

        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        IProjectDescription description = project.getDescription();
        if (IOUtilitiesWorkspace.tryLock(project, 5000)) {
            try {
                if (project.hasNature(LIB_NATURE)) {
                    description.setNatureIds(ArrayUtilities.removeEquals(description.getNatureIds(), LIB_NATURE));
                    project.setDescription(description, monitor);
                }
            } finally {
                IOUtilitiesWorkspace.unlock(project);
            }
        }
    }

    /**
     * Returns null for a null or closed project, for a nature of another class, and after logging
     * a CoreException.
     */
    public static CELibProjectNature getLibProjectNature(IProject project) {

        if (project == null || !project.isOpen()) {
            return null;
        }

        try {
            IProjectNature nature = project.getNature(LIB_NATURE);
            if (!(nature instanceof CELibProjectNature)) {
                return null;
            }
            return ((CELibProjectNature) nature);
        } catch (CoreException e) {
            log.warning(e);
        }
        return null;
    }

    /**
     * The monitor listener calls this for every added or moved project, so the nature follows the
     * project name.
     */
    public static void updateLibNature(IProject project) {

        try {
            // Driven only by the extension: "ce.lib" has the extension "lib" and gets the nature,
            // and any other project loses it. CoreExceptions are logged.
            if ("lib".equals(project.getFileExtension())) {
                CELibProjectNature.addNature(project, null);
            } else {
                CELibProjectNature.removeNature(project, null);
            }
        } catch (CoreException e) {
            log.warning(e);
        }
    }

    /**
     * Makes sure the ce.lib folders exist, installs the rule files when the
     * project needs a reinstall and then compiles them.
     */
    private static void installCELibFiles() {

        IProject project = null;
        try {
            // A null from the lookup with true counts as a missing folder: the handle is fetched
            // again with false and the folder is created.
            project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");

            /**
             * Create the rules folder if it was deleted
             */
            IFolder rules = CEFolder.RULES.getFolder(project, true);
            if (rules == null) {
                rules = CEFolder.RULES.getFolder(project, false);
                WorkspaceResources.createFolder(rules);
            }

            /**
             * Create the scripts folder if it was deleted
             */
            IFolder scripts = CEFolder.SCRIPTS.getFolder(project, true);
            if (scripts == null) {
                scripts = CEFolder.SCRIPTS.getFolder(project, false);
                WorkspaceResources.createFolder(scripts);
            }

            /**
             * Create the bin folder if it was deleted
             */
            IFolder bin = CEFolder.BIN.getFolder(project, true);
            if (bin == null) {
                bin = CEFolder.BIN.getFolder(project, false);
                WorkspaceResources.createFolder(bin);
            }
        } catch (Throwable e) {
            // Folder failures are only logged, and the install below still runs.
            log.severeNoDialog(e);
        }

        /**
         * Update project scripts if versions don't match.
         */
        if (needsProjectReinstall("ce.lib")) {

            /**
             * Add built-in rules
             */
            installCELibFilesFrom(Activator.getDefault().getBundle(), "/rules");
            /**
             * Add all CGAC rules...
             */
            installCELibFilesFrom(com.esri.cgac.Activator.getDefault().getBundle(), "/rules");

            try {
                // project is null only when getProject itself threw above.
                if (project != null) {
                    CEProjectNature.writeVersionInfo(project);
                }
            } catch (Throwable e) {
                log.severeNoDialog(e);
            }
        }

        compileCElibFiles();
    }

    /**
     * precompile all rules in the ce.lib
     */
    private static void compileCElibFiles() {

        try {
            // The rules folder is refreshed synchronously so that files written through java.io
            // are seen by the workspace before compiling.
            IResource rules = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib").findMember(CEFolder.RULES.toString());
            WorkspaceResources.refresh(rules, Exec.SYNC);
        } catch (CoreException ex) {
            Activator.getDefault().log.info("error refreshing ce.lib ", ex);
        }

        try {
            /**
             * Compile the main lib file
             */
            XFile libfile = getCELibRuleFile();

            if (libfile != null) {
                CGAGlobalBuildState.getDefault().getCGAEnvironment(libfile);
            }

            IContainer cont = (IContainer) CELibProjectNature.openAndGetCELibProject().findMember(CEFolder.RULES.toString());

            for (IResource r : cont.members()) {
                if (TextUtilities.hasFileExtension(r.getName(), "cga")) {
                    CGAGlobalBuildState.getDefault().getCGB(XFile.get(r));
                }
            }
        } catch (Throwable e) {
            log.severeNoDialog(e);
        }
    }

    /**
     * Copies all files of the given bundle path into the ce.lib rules folder,
     * overwriting existing ones.
     */
    private static void installCELibFilesFrom(Bundle bundle, String rules) {

        // getEntryPaths lists direct entries only; names ending in "/" are folders and are
        // skipped, so nested files are not copied.
        Enumeration<?> entryPaths = bundle.getEntryPaths(rules);

        while (entryPaths.hasMoreElements()) {
            String path = (String) entryPaths.nextElement();
            if (!path.endsWith("/")) {
                /**
                 * Target file in the ce.lib project
                 */
                XFile f = getCELibRuleFile(new Path(path).lastSegment());

                /**
                 * Make sure the file is installed always.
                 */
                try {
                    // The target is made writable because an earlier install left it read-only at
                    // the end of this block; after the copy it is read-only again.
                    File file = XFile.getFile(f);

                    file.setWritable(true, false);

                    /**
                     * Make sure the parent folder exists.
                     */
                    File parent = file.getParentFile();
                    parent.mkdirs();

                    /**
                     * Install the new rule file
                     */
                    FileOutputStream fos = new FileOutputStream(file);
                    // The source is opened by file name under CEFolder.RULES in the given bundle.
                    IOUtilities.copy(FileLocator.openStream(
                            bundle,
                            new Path("/" + CEFolder.RULES + '/' + f.getName()), false), fos);

                    file.setReadOnly();
                } catch (Throwable e) {
                    log.severeNoDialog(e);
                }
            }
        }
    }

    /**
     * Installs the CE panoramas if they don't exist yet.
     */
    private static void installPanoramaMapFiles() {
        // Each panorama name yields two files, for example panoramas/BlueSky.env.jpg and
        // panoramas/BlueSky.refl.jpg, which makes 12 files in all.
        IProject project = installPanoramaMapFolderAndGetProject();
        if (project == null) {
            return;
        }

        try {
            // The try wraps the whole loop, so a failing file stops the names after it until the
            // next install.
            for (String name : CE_PANORAMA_NAMES) {
                String pathEnv = CE_PANORAMA_FOLDER + "/" + name + CE_ENVIRONMENT_MAP_EXT;
                String pathRefl = CE_PANORAMA_FOLDER + "/" + name + CE_REFLECTION_MAP_EXT;
                installPanoramaMapFile(pathEnv, project);
                installPanoramaMapFile(pathRefl, project);
            }

        } catch (Throwable e) {
            log.severeNoDialog(e);
        }
    }

    /**
     * Installs the CE maps if they don't exist yet.
     */
    private static void installMapFiles() {
        // The folder helper logs failures and still returns the project handle, so the null check
        // does not stop the loop from running.
        IProject project = installMapFolderAndGetProject();
        if (project == null) {
            return;
        }

        try {
            for (String name : CE_MAP_NAMES) {
                installMapFile(name, project);
            }

        } catch (Throwable e) {
            log.severeNoDialog(e);
        }
    }

    /**
     * Opens ce.lib and creates its maps folder when absent. Errors are logged, and the handle is
     * returned either way.
     */
    public static IProject installMapFolderAndGetProject() {
        IProject project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");
        try {
            if (!project.isOpen()) {
                project.open(null);
            }

            IFolder f = CEFolder.MAPS.getFolder(project, false);
            if (!f.exists()) {
                WorkspaceResources.createFolder(f);
            }
        } catch (Throwable e) {
            log.severeNoDialog(e);
        }

        return project;
    }

    /**
     * The bundle source path mirrors the destination: "/" + maps folder + "/" + map name.
     */
    private static void installMapFile(String map, IProject project) throws Throwable {
        IFile f = CEProjectFolders.resolveFile(CEFolder.MAPS, project, map, false);

        if (f.exists()) {
            /**
             * Existing files are left untouched.
             */
            return;
        }

        /**
         * Install the missing file. Early out above.
         */
        FileOutputStream fos = new FileOutputStream(WorkspaceResources.toFile(f));
        IOUtilities.copy(FileLocator.openStream(
                Activator.getDefault().getBundle(),
                new Path("/" + CEFolder.MAPS + '/' + map), false), fos);
    }

    /**
     * Here map already carries the "panoramas/" prefix, so both the source and the target sit in
     * the panoramas subfolder of the maps folder.
     */
    private static void installPanoramaMapFile(String map, IProject project) throws Throwable {
        IFile f = CEProjectFolders.resolveFile(CEFolder.MAPS, project, map, false);

        if (f.exists()) {
            /**
             * Existing files are left untouched.
             */
            return;
        }

        /**
         * Install the missing file. Early out above.
         */
        FileOutputStream fos = new FileOutputStream(WorkspaceResources.toFile(f));
        IOUtilities.copy(FileLocator.openStream(
                Activator.getDefault().getBundle(),
                new Path("/" + CEFolder.MAPS + '/' + map), false), fos);
    }

    private static void installWebViewer() {

        // The webviewer is skipped when that bundle is not installed.
        final Bundle b = Platform.getBundle("com.talmetra.cityengine");
        if (b == null) {
            return;
        }

        installWebViewerAndGetProject(b);
    }

    public static IProject installWebViewerAndGetProject(Bundle bundle) {

        IProject project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");

        try {
            if (!project.isOpen()) {
                project.open(null);
            }

            IFolder webViewerFolder = project.getFolder(WEBVIEWER_DST_PATH);
            // An empty file named after the major.minor version marks a complete install. Without
            // it, the old folder is renamed to "webviewer." plus that version and the files are
            // copied again; a failed rename is ignored.
            if (webViewerFolder.exists()) {
                // the marker file for the current version does not exist
                IFile versionMarker = webViewerFolder.getFile(Version.getMajorMinorVersionString());
                if (!versionMarker.exists()) {
                    /**
                     * No file exists with the proper version number, so the
                     * existing folder is renamed and the files are installed
                     * again.
                     */
                    try {
                        webViewerFolder.move(new Path(webViewerFolder.getName() + "." + Version.getMajorMinorVersionString()), true, null);
                    } catch (Throwable e) {
                    }
                    installWebViewerFiles(bundle, project);
                }
            } else {
                installWebViewerFiles(bundle, project);
            }

        } catch (Throwable e) {
            log.severeNoDialog(e);
        }

        return project;
    }

    private static void installWebViewerFiles(final Bundle b, IProject project) throws CoreException, IOException {
        final IFolder dst = project.getFolder(WEBVIEWER_DST_PATH);
        WorkspaceResources.createFolder(dst);
        // findEntries with a null pattern and recursion returns every entry below the source path;
        // folder entries, which end in "/", are skipped.
        for (Enumeration<URL> en = b.findEntries(WEBVIEWER_SRC_PATH, null, true); en.hasMoreElements();) {
            URL u = en.nextElement();
            String srcName = u.getPath();
            if (srcName.endsWith("/")) {
                continue;
            }
            Path srcPath = new Path(srcName);
            // Drops the first 17 characters (the root name plus one separator) and the file name,
            // so the path between them becomes the destination folder, which is created before the
            // copy.
            Path dstPath = new Path(srcName.substring(LIB_RESOURCE_ROOT.length() + 1, srcName.lastIndexOf('/')));
            String srcFileName = srcName.substring(srcName.lastIndexOf('/') + 1);
            IFile dstFile = WorkspaceResources.createFolder(project.getFolder(dstPath)).getFile(srcFileName);
            IOUtilitiesWorkspace.copy(FileLocator.openStream(b, srcPath, false), dstFile);
        }

        // The version marker is written after all files, so an install cut off earlier lacks the
        // marker and runs again on the next start.
        dst.getFile(Version.getMajorMinorVersionString()).create(new ByteArrayInputStream(ClassUtilities.EMPTY_byteA), true, null);
    }

    /**
     * Opens ce.lib and creates the panoramas folder inside the maps folder; errors are logged and
     * the handle is still returned.
     */
    public static IProject installPanoramaMapFolderAndGetProject() {
        IProject project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");
        try {
            if (!project.isOpen()) {
                project.open(null);
            }

            IFolder f = CEFolder.MAPS.getFolder(project, false).getFolder(new Path(CE_PANORAMA_FOLDER));
            if (!f.exists()) {
                WorkspaceResources.createFolder(f);
            }
        } catch (Throwable e) {
            log.severeNoDialog(e);
        }

        return project;
    }

    /**
     * Creates or refreshes ce.lib and installs its files. Runs only once.
     */
    public synchronized static void blockUntilCELibIsInstalled() {

        // A caller that gets the lock after the first install finds the flag set and returns
        // without work.
        if (installingCeLib) {
            return;
        }

        /**
         * Prevent ce.lib from being installed twice.
         */
        installingCeLib = true;

        /**
         * If ce.lib is missing or cannot be opened, create it anew.
         */
        if (!isCeLibValid()) {
            // A missing project, or one that isValid deleted after failing to open, is created
            // again under the workspace root location.
            CEProjectNature.createProject(new NullProgressMonitor(), WorkspaceResources.getWorkspaceRoot().getLocation(), "ce.lib");
        } else {
            /**
             * Refresh the ce.lib project from the file system in a
             * background thread.
             */
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot().getProject("ce.lib"), Exec.SYNC);
                    } catch (Throwable e) {
                    }
                }
            };
            t.start();
            try {
                /**
                 * Wait at most 2 seconds for the refresh.
                 */
                t.join(2000);
            } catch (Throwable e) {
            }
        }

        // Order is rules and their compile, then panoramas, then maps, then the webviewer unless
        // minimal. The final synchronous refresh makes the files written through java.io visible
        // in the workspace.
        installCELibFiles();
        installPanoramaMapFiles();
        installMapFiles();
        if (!requireMinimalLib()) {
            installWebViewer();
        }

        try {
            WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot().getProject("ce.lib"), Exec.SYNC);
        } catch (Throwable t) {
            log.severeNoDialog(t);
        }
    }

    /**
     * Skip installing the default ce.lib files. This is for when the user wants
     * a minimal CE without any webviewer from ce.lib/webviewer.
     *
     * @return - true if we should skip installing files into ce.lib
     */
    public static boolean requireMinimalLib() {
        // True when either key equals "1" as a system property or as an environment variable; any
        // one of the four checks is enough.
        if (CITYENGINE_LIB_MINIMAL_VAL.equals(System.getProperty(CITYENGINE_LIB_MINIMAL_KEY)) || CITYENGINE_LIB_MINIMAL_VAL.equals(System.getenv(CITYENGINE_LIB_MINIMAL_KEY)) || CITYENGINE_CE_LIB_MINIMAL_VAL.equals(System.getProperty(CITYENGINE_CE_LIB_MINIMAL_KEY)) || CITYENGINE_CE_LIB_MINIMAL_VAL.equals(System.getenv(CITYENGINE_CE_LIB_MINIMAL_KEY))) {
            return true;
        }
        return false;
    }

    /**
     * @return - true if ce.lib is usable
     */
    private static boolean isCeLibValid() {
        // Make sure the project exists
        IProject project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");
        // Returns false for a missing project. When opening fails, the project is deleted with its
        // content, forcing it, and false is returned so the caller creates it again.
        if (!project.exists()) {
            return false;
        }
        if (!project.isOpen()) {
            try {
                project.open(null /* IProgressMonitor */);
            } catch (CoreException ex) {
                /*
                 * Try deleting and rebuilding the project.
                 */
                Activator.getDefault().log.warning("Couldn't open ce.lib. Trying to delete and rebuild.", ex);
                try {
                    project.delete(true, true, null);
                } catch (CoreException ex2) {
                    Activator.getDefault().log.warning("Couldn't delete ce.lib. Trying to rebuild anyway.", ex2);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the main ce.lib rule file.
     *
     * @return the CGA rules.
     */
    public static XFile getCELibRuleFile() {
        // CE_CGA_LIB is private, so this method is the only way to reach the main library file.
        return getCELibRuleFile(CE_CGA_LIB);
    }

    /**
     * Gets the shape library rule file located in the rules folder.
     */
    public static XFile getShapeLibFile() {
        return getCELibRuleFile(CE_SHAPE_LIB);
    }

    /**
     * Gets the CGA rules by file name.
     *
     * @return the CGA rules.
     */
    public static XFile getCELibRuleFile(String name) {
        // Opens ce.lib as a side effect, since the file is resolved through
        // openAndGetCELibProject.
        IFile f = CEProjectFolders.resolveFile(CEFolder.RULES, openAndGetCELibProject(), name, false);
        return XFile.get(f);
    }

    /**
     * Resolves the name in the maps folder of ce.lib, opening the project first if needed.
     */
    public static IFile getMapFile(String name) {
        return CEProjectFolders.resolveFile(CEFolder.MAPS, openAndGetCELibProject(), name, false);
    }

    /**
     * Resolves the name in the data folder of ce.lib and wraps it as an XFile.
     */
    public static XFile getDataFile(String name) {
        IFile f = CEProjectFolders.resolveFile(CEFolder.DATA, openAndGetCELibProject(), name, false);
        return XFile.get(f);
    }

    /**
     * Gets the CE lib project ensuring it is open.
     *
     * @return the CE lib project.
     */
    private static IProject openAndGetCELibProject() {
        // Open failures are only logged, and the handle is returned anyway, so callers resolve
        // files against a project that may still be closed.
        IProject project = WorkspaceResources.getWorkspaceRoot().getProject("ce.lib");
        try {
            if (!project.isOpen()) {
                project.open(null);
            }
        } catch (Throwable e) {
            log.severeNoDialog(e);
        }
        return project;
    }
}
