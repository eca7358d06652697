/*
 * Checks the outline tree that a compiled rule file's environment offers: a builtins node holding
 * sorted signatures for each kind, and a styles node whose styles list their definitions. It also
 * checks the workbench adapters of a builtin signature and of the compilation unit. The second
 * test shows that wrapping a signature with SignatureEx does not keep it reachable. Both tests
 * share one project, which is created before all of them and deleted after all of them.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.I18N;
import com.talmetra.lang.cga.ast.SignatureEx;

/** The structure tree of a rule file, and the workbench adapters of its nodes. */
public class StructureTest {
	/**
	 * Set once in createProject and shared by both tests until deleteProject removes it.
	 */
	private static IProject project;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("i-structure");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		// For an IProject the flags mean delete the contents on disk and force, so each run starts
		// without leftover files.
		project.delete(true, true, null);
	}

	@Test
	void builtinsThenStyles() throws Exception {
		// Two styles, an attribute and a rule scoped to Night; the environment is obtained from
		// the written file.
		CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(
				Workspace.write(project, "rules/s.cga", "style Night\nstyle Day\nattr a = 1\nNight$Lot --> NIL\n"));
		Object[] children = env.getChildren(env);
		// Only builtins and styles sit at the top level; the attribute and the rule are not
		// separate top-level nodes.
		assertEquals(2, children.length);

		CGAEnvironment.StructureNode builtins = assertInstanceOf(CGAEnvironment.StructureNode.class, children[0]);
		assertEquals(I18N.BUILTINS.value(), builtins.getLabel(builtins));
		Object[] kinds = builtins.getChildren(builtins);
		// The null argument shows that the labels of these kind nodes do not depend on the element
		// passed in.
		assertEquals(I18N.FUNCTIONS.value(), ((CGAEnvironment.StructureNode) kinds[0]).getLabel(null));
		assertEquals(I18N.OPERATIONS.value(), ((CGAEnvironment.StructureNode) kinds[1]).getLabel(null));
		for (Object kind : kinds) {
			assertNotNull(((CGAEnvironment.StructureNode) kind).getImageDescriptor(kind));
			Object[] sigs = ((CGAEnvironment.StructureNode) kind).getChildren(kind);
			assertTrue(sigs.length > 0);
			// Starting at 1 compares each adjacent pair, so the whole list must be ascending by
			// Signature.compareTo.
			for (int i = 1; i < sigs.length; i++)
				assertTrue(((Signature) sigs[i - 1]).compareTo((Signature) sigs[i]) <= 0, "sorted");
		}
		// The second kind, operations, starts with a rule-or-operation signature.
		assertTrue(((Signature) ((CGAEnvironment.StructureNode) kinds[1]).getChildren(null)[0]).isRuleOrOperation());

		CGAEnvironment.StructureNode styles = assertInstanceOf(CGAEnvironment.StructureNode.class, children[1]);
		assertEquals(I18N.STYLES.value(), styles.getLabel(styles));
		assertNotNull(styles.getImageDescriptor(styles));
		Object[] declared = styles.getChildren(styles);
		// Default appears although it is not declared, and the styles are sorted by name: Day,
		// Default, Night.
		assertEquals("[Day, Default, Night]", java.util.Arrays.toString(declared));
		Style night = (Style) declared[2];
		assertNotNull(night.getImageDescriptor(night));
		// The rule written as Night$Lot is shown under Night with the label Lot.
		assertEquals("Lot", ((Definition) night.getChildren(night)[0]).getLabel(null), "a style shows its definitions");

		Signature sin = env.getBuiltins().stream().filter(sig -> sig.getName().equals("sin")).findFirst().orElseThrow();
		String label = ((IWorkbenchAdapter) sin.getAdapter(IWorkbenchAdapter.class)).getLabel(sin);
		// The label begins with the function name and its first parameter.
		assertTrue(label.startsWith("sin(x"), label);
		assertNotNull(Platform.getAdapterManager().getAdapter(env.getCompilationUnit(), IWorkbenchAdapter.class), "the unit's workbench adapter");
		// Asking the adapter manager for Import on the same unit gives null.
		assertNull(Platform.getAdapterManager().getAdapter(env.getCompilationUnit(), Import.class), "only the workbench adapter is made");
	}

	@Test
	void droppedSignaturesLeaveTheirWrappers() throws Exception {
		Signature signature = Signature.forString("Dropped;f");
		SignatureEx.get(signature);
		WeakReference<Signature> ref = new WeakReference<Signature>(signature);
		// Dropping the local leaves only the weak reference, so the wrapper made above is the only
		// thing that could still keep the signature alive.
		signature = null;
		// Up to 50 collections with 20 ms pauses, about one second in all, stopping as soon as the
		// referent is gone.
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(ref.get());
	}
}
