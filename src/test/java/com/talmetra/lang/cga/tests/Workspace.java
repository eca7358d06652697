package com.talmetra.lang.cga.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;

import com.talmetra.lang.cga.CEProjectNature;

/** Test helpers: CE projects, files, markers, waiting on the UI loop. */
final class Workspace {

	static IProject project(String name) {
		return CEProjectNature.createProject(new NullProgressMonitor(), Platform.getLocation(), name);
	}

	/** Creates or overwrites a file of the project (and its missing folders). */
	static XFile write(IProject project, String path, String content) throws CoreException {
		IFile file = project.getFile(path);
		IOUtilitiesWorkspace.copy(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), file);
		return XFile.get(file);
	}

	static IMarker[] markers(XFile file) throws CoreException {
		return XFile.getIResource(file).findMarkers("com.talmetra.lang.cga.error", false, IResource.DEPTH_ZERO);
	}

	/** Runs the UI loop until the condition holds, at most 10 s. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		Display display = Display.getCurrent();
		for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				return false;
			if (display == null || !display.readAndDispatch())
				Thread.sleep(20);
		}
		return true;
	}
}
