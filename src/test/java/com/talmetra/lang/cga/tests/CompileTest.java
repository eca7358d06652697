/*
 * Writes rule files into one shared project and compiles each through
 * CGAGlobalBuildState.getCGAEnvironment. It then inspects the workspace markers and the CGB files
 * placed under the project's bin folder. The cgb helper asserts each output path and returns the
 * file's bytes.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CGAGlobalBuildState;

/** Compiling rule files into markers and CGBs. */
public class CompileTest {
	private static IProject project;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("e-compile");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	private static byte[] cgb(XFile file) throws Exception {
		XFile cgb = CGAGlobalBuildState.getDefault().getCGB(file);
		assertNotNull(cgb);
		// Example: rules/a.cga maps to /e-compile/bin/a.cgb, so the rules subfolder is not
		// mirrored under bin.
		assertEquals("/e-compile/bin/" + file.getName().replace(".cga", ".cgb"), cgb.getFullPath().toString());
		return Files.readAllBytes(XFile.getFile(cgb).toPath());
	}

	@Test
	void validRuleFileGivesCgbAndNoErrors() throws Exception {
		XFile a = Workspace.write(project, "rules/a.cga", "version \"2024.0\"\nattr height = 10\nLot --> extrude(height) Mass\nMass --> NIL\n");
		XFile b = Workspace.write(project, "rules/b.cga", "attr height = 12\nLot --> extrude(height) Mass\nMass --> NIL\n");
		// getCGAEnvironment compiles the file and writes its markers, so it runs before the
		// markers are read.
		assertNotNull(CGAGlobalBuildState.getDefault().getCGAEnvironment(a));
		assertEquals(0, Workspace.markers(a).length);
		// The two files differ in the version line and in the attribute default (10 versus 12),
		// and their CGBs must differ too.
		assertFalse(java.util.Arrays.equals(cgb(a), cgb(b)));
	}

	@Test
	void errorsAndWarningsBecomeMarkers() throws Exception {
		XFile syntax = Workspace.write(project, "rules/syntax.cga", "Lot --> extrude(1)\nMass --> extrude(\n");
		CGAGlobalBuildState.getDefault().getCGAEnvironment(syntax);
		IMarker[] markers = Workspace.markers(syntax);
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertEquals(3, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

		XFile undefined = Workspace.write(project, "rules/undefined.cga", "attr h = foo(1)\nLot --> extrude(h)\n");
		CGAGlobalBuildState.getDefault().getCGAEnvironment(undefined);
		markers = Workspace.markers(undefined);
		assertEquals(1, markers.length);
		// In "attr h = foo(1)", offsets 9 to 12, end exclusive, cover exactly "foo" (a=0 … '='=7,
		// space=8, f=9).
		assertEquals("undefined function 'foo'", markers[0].getAttribute(IMarker.MESSAGE, ""));
		assertEquals(1, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertEquals(9, markers[0].getAttribute(IMarker.CHAR_START, -1));
		assertEquals(12, markers[0].getAttribute(IMarker.CHAR_END, -1));

		// Mass is used as a successor but has no rule; the single marker is a warning, and the CGB
		// is still written.
		XFile leaf = Workspace.write(project, "rules/leaf.cga", "Lot --> extrude(1) Mass\n");
		CGAGlobalBuildState.getDefault().getCGAEnvironment(leaf);
		markers = Workspace.markers(leaf);
		assertEquals(1, markers.length);
		assertEquals(IMarker.SEVERITY_WARNING, markers[0].getAttribute(IMarker.SEVERITY, -1));
		assertTrue(CGAGlobalBuildState.getDefault().getCGB(leaf).exists());
	}
}
