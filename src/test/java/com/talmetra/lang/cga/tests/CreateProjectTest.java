/*
 * Creates a CE project at the workspace location. It checks the nature, every folder that
 * CEFolder.valuesro() returns, the UTF-8 default charset, and a version file holding
 * Version.VERSION. The version file is then rewritten to exercise needsProjectReinstall. The
 * project is deleted after the test.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.cityengine.version.Version;
import com.talmetra.lang.cga.CEProjectNature;

/** Creating a CE project, and the reinstall check of its version file. */
public class CreateProjectTest {
	private IProject project;

	@AfterEach
	void deleteProject() throws Exception {
		// Stays null when createProject throws before assigning, and the cleanup then skips.
		if (project != null)
			project.delete(true, true, null);
	}

	@Test
	void createsNatureFoldersCharsetAndVersionFile() throws Exception {
		project = CEProjectNature.createProject(new NullProgressMonitor(), Platform.getLocation(), "b-project");

		assertNotNull(CEProjectNature.getCEProjectNature(project));
		for (CEFolder folder : CEFolder.valuesro())
			assertTrue(project.getFolder(folder.toString()).exists(), folder.toString());
		assertEquals("UTF-8", project.getDefaultCharset());
		IFile version = project.getFile(CEProjectNature.VERSION_FILE);
		assertEquals(Version.VERSION.toString(), new String(version.getContents().readAllBytes(), StandardCharsets.UTF_8));

		// an older project is reinstalled, an up-to-date one is not
		Workspace.write(project, CEProjectNature.VERSION_FILE, "2019.1");
		assertTrue(CEProjectNature.needsProjectReinstall("b-project"));
		Workspace.write(project, CEProjectNature.VERSION_FILE, Version.VERSION.toString());
		assertFalse(CEProjectNature.needsProjectReinstall("b-project"));
	}
}
