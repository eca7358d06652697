package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CEProjectNature;

/** The CE and lib natures, and the lib nature following a project's ".lib" name. */
public class NaturesTest {
	private final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

	@AfterEach
	void deleteProjects() throws Exception {
		for (String name : new String[] { "c.lib", "c" })
			root.getProject(name).delete(true, true, null);
	}

	@Test
	void libNatureFollowsAddRemoveAndTheProjectName() throws Exception {
		IProject lib = root.getProject("c.lib");
		assertNull(CELibProjectNature.getLibProjectNature(lib)); // also starts the class's resource monitor

		// a new ".lib" project gains both natures through the resource monitor
		ResourcesPlugin.getWorkspace().run(monitor -> {
			lib.create(monitor);
			lib.open(monitor);
		}, null);
		assertTrue(Workspace.waitFor(() -> CELibProjectNature.getLibProjectNature(lib) != null), "lib nature added");
		assertNotNull(CEProjectNature.getCEProjectNature(lib));

		CELibProjectNature.removeNature(lib, null);
		assertNull(CELibProjectNature.getLibProjectNature(lib));
		assertNotNull(CEProjectNature.getCEProjectNature(lib));
		assertNotNull(CELibProjectNature.addNature(lib, null));

		// renamed to a name without ".lib", it loses the lib nature and keeps the CE nature
		IProjectDescription description = lib.getDescription();
		description.setName("c");
		lib.move(description, true, null);
		IProject renamed = root.getProject("c");
		assertTrue(Workspace.waitFor(() -> CELibProjectNature.getLibProjectNature(renamed) == null), "lib nature removed");
		assertNotNull(CEProjectNature.getCEProjectNature(renamed));
	}
}
