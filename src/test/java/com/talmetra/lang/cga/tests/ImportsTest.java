/*
 * Drives the default global build state through a file that imports another, in one project
 * created before all tests and deleted after them. The first test checks that a clean compile
 * leaves no markers, that queueing the imported file makes the background loop recompile the
 * importer after it, that an error in the imported file becomes one marker on the importer's
 * import statement, and that deleting a file drops its build state. The second checks that a
 * failing file does not hold up the files queued after it.
 */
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

/** Imports, errors of imported files, rebuilding importers, listeners, deleted files. */
public class ImportsTest {
	private static IProject project;
	private static final CGAGlobalBuildState STATE = CGAGlobalBuildState.getDefault();
	/**
	 * The comment line makes the import the second line: "// main\n" is 8 characters, so the
	 * marker's range 8 to 14 covers exactly "import".
	 */
	private static final String MAIN = "// main\nimport lib : \"lib.cga\"\nattr y = lib.x * 2\nStart --> lib.Lot\n";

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
		XFile main = Workspace.write(project, "rules/main.cga", MAIN);
		STATE.getCGAEnvironment(main);
		assertEquals(0, Workspace.markers(main).length);

		// The listener is called from the background loop while the test thread reads the list,
		// hence a copy-on-write list.
		List<XFile> compiled = new CopyOnWriteArrayList<XFile>();
		ICGACompilerListener listener = (file, cga, env) -> compiled.add(file);
		STATE.addCompilerListener(null, listener);
		try {
			Workspace.write(project, "rules/lib.cga", "attr x = 3\nLot --> extrude(x)\n");
			STATE.addFile(lib);
			// lastIndexOf(main) must exceed indexOf(lib): for [lib, main] that is 1 > 0, while
			// [main, lib] gives 0 > 1 and a main never recompiled gives -1, and both fail.
			assertTrue(Workspace.waitFor(() -> compiled.contains(lib) && compiled.lastIndexOf(main) > compiled.indexOf(lib)),
					"the importer is rebuilt after the import by the background loop");
		} finally {
			// STATE is shared, so the listener is removed even when the wait fails, and it records
			// no compiles of later tests.
			STATE.removeCompilerListener(listener);
		}

		Workspace.write(project, "rules/lib.cga", "attr x = (3\nLot --> extrude(x)\n");
		STATE.getCGAEnvironment(main);
		IMarker[] markers = Workspace.markers(main);
		assertEquals(1, markers.length);
		assertTrue(markers[0].getAttribute(IMarker.MESSAGE, "").endsWith("(/e-imports/rules/lib.cga:2)"), markers[0].getAttribute(IMarker.MESSAGE, ""));
		assertEquals(2, markers[0].getAttribute(IMarker.LINE_NUMBER, -1), "on the import");
		assertEquals("import", MAIN.substring(markers[0].getAttribute(IMarker.CHAR_START, -1), markers[0].getAttribute(IMarker.CHAR_END, -1)));

		CGABuildState before = STATE.getBuildState(lib);
		XFile.getIResource(lib).delete(true, null);
		Workspace.write(project, "rules/lib.cga", "attr x = 2\n");
		// A different build state object shows that the deleted file's state was not reused when
		// the path came back.
		assertNotSame(before, STATE.getBuildState(lib), "the state of the deleted file was dropped");
	}

	@Test
	void aFileThatFailsLeavesTheRestOfTheQueue() throws Exception {
		// the loop reads rule environments: a function file queued first fails there
		XFile functions = Workspace.write(project, "rules/q.ceattr", "elevation = 1\n");
		XFile rules = Workspace.write(project, "rules/q.cga", "Lot --> NIL\n");
		List<XFile> compiled = new CopyOnWriteArrayList<XFile>();
		ICGACompilerListener listener = (file, cga, env) -> compiled.add(file);
		STATE.addCompilerListener(null, listener);
		try {
			STATE.addFile(functions);
			STATE.addFile(rules);
			// Only the rules file is awaited: its compile after the failing function file shows
			// that the queue went on.
			assertTrue(Workspace.waitFor(() -> compiled.contains(rules)));
		} finally {
			STATE.removeCompilerListener(listener);
		}
	}
}
