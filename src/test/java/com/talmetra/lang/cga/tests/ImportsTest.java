package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.ICGACompilerListener;

/** Job E: imports, errors of imported files, rebuilding importers, listeners, deleted files. */
public class ImportsTest {
	private static IProject project;
	private static final CGAGlobalBuildState STATE = CGAGlobalBuildState.getDefault();

	@BeforeAll
	static void createProject() {
		project = Workspace.project("e-imports");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	void importersSeeRebuildAndReportImportedFiles() throws Exception {
		XFile lib = Workspace.write(project, "rules/lib.cga", "attr x = 2\nLot --> extrude(x)\n");
		XFile main = Workspace.write(project, "rules/main.cga", "import lib : \"lib.cga\"\nattr y = lib.x * 2\nStart --> lib.Lot\n");
		STATE.getCGAEnvironment(main);
		assertEquals(0, Workspace.markers(main).length);

		List<XFile> compiled = new CopyOnWriteArrayList<XFile>();
		ICGACompilerListener listener = (file, cga, env) -> compiled.add(file);
		STATE.addCompilerListener(null, listener);
		try {
			Workspace.write(project, "rules/lib.cga", "attr x = 3\nLot --> extrude(x)\n");
			STATE.addFile(lib);
			assertTrue(Workspace.waitFor(() -> compiled.contains(lib) && compiled.lastIndexOf(main) > compiled.indexOf(lib)),
					"the importer is rebuilt after the import by the background loop");
		} finally {
			STATE.removeCompilerListener(listener);
		}

		Workspace.write(project, "rules/lib.cga", "attr x = (3\nLot --> extrude(x)\n");
		STATE.getCGAEnvironment(main);
		IMarker[] markers = Workspace.markers(main);
		assertEquals(1, markers.length);
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").endsWith("(/e-imports/rules/lib.cga:2)"), markers[0].getAttribute(IMarker.MESSAGE, ""));
		assertEquals(1, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

		CGABuildState before = STATE.getBuildState(lib);
		XFile.getIResource(lib).delete(true, null);
		Workspace.write(project, "rules/lib.cga", "attr x = 2\n");
		assertNotSame(before, STATE.getBuildState(lib), "the state of the deleted file was dropped");
	}
}
