/*
 * Runs once at early workbench startup: each workspace project gets the CE nature if it lacks one
 * and has its lib nature updated, then the call blocks until the CE library is installed; any
 * failure is swallowed.
 */
package com.talmetra.lang.cga;

import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IStartup;

public class CGAEarlyStartup implements IStartup {

	private static AtomicBoolean inited = new AtomicBoolean();
	
	@Override
	public void earlyStartup() {
		// getAndSet lets only the first caller proceed, even under concurrent calls.
		if (inited.getAndSet(true))
			return;
		try {
			for (IProject project : WorkspaceResources.getWorkspaceRoot().getProjects()) {
				addCENatureIfNotPresent(project);
				CELibProjectNature.updateLibNature(project);
			}
			CELibProjectNature.blockUntilCELibIsInstalled();
		} catch (Throwable ignore) {
		}
	}

	private static void addCENatureIfNotPresent(IProject project) {
		try {
			if (CEProjectNature.getCEProjectNature(project) == null)
				CEProjectNature.addNature(project, null);
		} catch (CoreException ignore) {
		}
	}
	
}
