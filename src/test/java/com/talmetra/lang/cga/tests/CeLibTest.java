/*
 * Runs the workbench early start again after adding a project without the CE nature, and checks
 * that the project then has the nature. It then inspects the ce.lib project that the start
 * installs. The checks cover its folders and map images, a rule file that is read-only and
 * compiles without errors into bin/_ce_.cgb, and a version that needs no reinstall.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.CGAProblem;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CEProjectNature;
import com.talmetra.lang.cga.CGAEarlyStartup;
import com.talmetra.lang.cga.CGAGlobalBuildState;

/** The workbench start gives projects the CE nature and installs the ce.lib library project. */
public class CeLibTest {

	@Test
	void startupInstallsCeLib() throws Exception {
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("a-plain");
		plain.create(null);
		plain.open(null);
		try {
			// run the start once more, now that a project without the nature exists
			Field inited = CGAEarlyStartup.class.getDeclaredField("inited");
			inited.setAccessible(true);
			((AtomicBoolean) inited.get(null)).set(false);
			new CGAEarlyStartup().earlyStartup();
			assertNotNull(CEProjectNature.getCEProjectNature(plain));
		} finally {
			// Deleted in finally, so a failed check leaves no extra project behind for the later
			// assertions and tests.
			plain.delete(true, true, null);
		}

		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("ce.lib");
		assertTrue(lib.isOpen());
		assertNotNull(CELibProjectNature.getLibProjectNature(lib));
		for (String folder : new String[] { "rules", "scripts", "bin", "maps/panoramas" })
			assertTrue(lib.getFolder(folder).exists(), folder);
		for (String map : new String[] { "white64x64.png", "flat.png", "panoramas/BlueSky.env.jpg", "panoramas/SunnySky.refl.jpg" })
			assertTrue(lib.getFile("maps/" + map).exists(), map);

		XFile ce = CELibProjectNature.getCELibRuleFile();
		assertTrue(ce.exists());
		// Reads POSIX permissions, so this assertion needs a POSIX file system; otherwise
		// getPosixFilePermissions throws UnsupportedOperationException.
		assertFalse(Files.getPosixFilePermissions(XFile.getFile(ce).toPath()).contains(PosixFilePermission.OWNER_WRITE), "installed read-only");
		// Compiles the library rule file through the global build state; warnings are tolerated,
		// but error-level problems are not.
		assertFalse(CGAGlobalBuildState.getDefault().getCGAEnvironment(ce).getProblems().has(CGAProblem.ERROR));
		assertTrue(lib.getFile("bin/_ce_.cgb").exists());
		assertFalse(CEProjectNature.needsProjectReinstall("ce.lib"));
	}
}
