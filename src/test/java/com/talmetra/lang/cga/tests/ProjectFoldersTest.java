/*
 * Exercises CEProjectFolders on one project shared by both tests. Paths are resolved against the
 * folder that a CEFolder names in the project, files and containers are created only when asked,
 * and resolved files map back to text. The verifiers of dialogs are then checked on absolute and
 * relative paths, and checking creates no folders.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

/** Files and folders of a project by CEFolder, and the path verifiers of dialogs. */
public class ProjectFoldersTest {
	private static IProject project;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("d-folders");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	void resolvesRelativeAbsoluteAndOutsideReferences() {
		IFile relative = CEProjectFolders.resolveFile(CEFolder.RULES, project, "sub/a.cga", false);
		// A relative path is taken under the rules folder, and with the last argument false the
		// file is not created.
		assertEquals("/d-folders/rules/sub/a.cga", relative.getFullPath().toString());
		assertFalse(relative.exists());
		assertEquals("/d-folders/maps/m.png", CEProjectFolders.resolveFile(CEFolder.RULES, project, "/d-folders/maps/m.png", false).getFullPath().toString());
		// From /d-folders/rules the two ".." steps climb to the workspace root, so the path leaves
		// the project for /other/rules/o.cga.
		IFile outside = CEProjectFolders.resolveFile(CEFolder.RULES, project, "../../other/rules/o.cga", false);
		assertEquals("/other/rules/o.cga", outside.getFullPath().toString());

		assertTrue(CEProjectFolders.resolveFile(CEFolder.RULES, project, "sub/a.cga", true).exists(), "created with its folder");
		// resolveContainer yields the folder of the path's last segment, x/y here, and creating it
		// also makes the folders above it.
		assertEquals("/d-folders/rules/x/y", CEProjectFolders.resolveContainer(CEFolder.RULES, project, "x/y/z.cga", true).getFullPath().toString());
		assertTrue(project.getFolder("rules/x/y").exists());

		assertEquals("sub/a.cga", CEProjectFolders.toString(CEFolder.RULES, project, relative));
		// toString gives the relative text for a file inside the rules folder and the full path
		// for one outside the project.
		assertEquals("/other/rules/o.cga", CEProjectFolders.toString(CEFolder.RULES, project, outside));
		assertEquals(project.getFolder("maps"), CEProjectFolders.getContainer(CEFolder.MAPS, project, false));
		assertEquals(project.getFolder("data").getLocation().toFile(), CEProjectFolders.getFSFolder(CEFolder.DATA, project, true));
		assertNull(CEProjectFolders.getContainer(CEFolder.MAPS, (IProject) null, false));
		assertEquals(ResourcesPlugin.getWorkspace().getRoot(), CEProjectFolders.getContainer(CEFolder.MAPS, (IProject) null, true));
	}

	@Test
	void verifiers() throws Exception {
		Workspace.write(project, "rules/f.cga", "");
		AbstractVerifier folderExists = (AbstractVerifier) CEProjectFolders.folderExists(CEFolder.RULES, null);
		assertTrue(folderExists.isValid("/d-folders/rules"));
		assertFalse(folderExists.isValid("/d-folders/rules/new"), "a missing folder");
		// With no project given, a relative path has nothing to resolve against and is rejected.
		assertFalse(folderExists.isValid("relative"), "no project for a relative path");

		AbstractVerifier fileExists = (AbstractVerifier) CEProjectFolders.fileExists(CEFolder.RULES, null);
		assertTrue(fileExists.isValid("/d-folders/rules/f.cga"));
		assertFalse(fileExists.isValid("/d-folders/rules/new/f.cga"), "a missing file");
		assertFalse(fileExists.isValid("f.cga"));
		assertFalse(project.getFolder("rules/new").exists(), "checking creates nothing");

		assertTrue(((AbstractVerifier) CEProjectFolders.validPath(CEFolder.RULES, project, "missing/v.cga")).isValid("v.cga"), "the typed text counts");
		// The typed text decides: "missing/v.cga" is rejected, so naming a path as the third
		// argument does not make it valid.
		assertFalse(((AbstractVerifier) CEProjectFolders.validPath(CEFolder.RULES, project, "v.cga")).isValid("missing/v.cga"));

		assertFalse(((AbstractVerifier) CEProjectFolders.fileDoesNotExist(CEFolder.RULES, null, "/d-folders/rules/other.cga")).isValid("/d-folders/rules/f.cga"));
		// The existing f.cga is rejected when other.cga is the third argument, and other.cga,
		// which does not exist, is accepted when f.cga is.
		assertTrue(((AbstractVerifier) CEProjectFolders.fileDoesNotExist(CEFolder.RULES, null, "/d-folders/rules/f.cga")).isValid("/d-folders/rules/other.cga"));
	}
}
