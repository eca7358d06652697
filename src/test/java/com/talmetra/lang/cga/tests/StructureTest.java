package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.I18N;

/** Job I: the structure tree of a rule file. */
public class StructureTest {
	private static IProject project;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("i-structure");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	@Test
	void builtinsThenStyles() throws Exception {
		CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(
				Workspace.write(project, "rules/s.cga", "style Night\nstyle Day\nattr a = 1\nNight$Lot --> NIL\n"));
		Object[] children = env.getChildren(env);
		assertEquals(2, children.length);

		CGAEnvironment.StructureNode builtins = assertInstanceOf(CGAEnvironment.StructureNode.class, children[0]);
		assertEquals(I18N.BUILTINS.value(), builtins.getLabel(builtins));
		Object[] kinds = builtins.getChildren(builtins);
		assertEquals(I18N.FUNCTIONS.value(), ((CGAEnvironment.StructureNode) kinds[0]).getLabel(null));
		assertEquals(I18N.OPERATIONS.value(), ((CGAEnvironment.StructureNode) kinds[1]).getLabel(null));
		for (Object kind : kinds) {
			assertNotNull(((CGAEnvironment.StructureNode) kind).getImageDescriptor(kind));
			Object[] sigs = ((CGAEnvironment.StructureNode) kind).getChildren(kind);
			assertTrue(sigs.length > 0);
			for (int i = 1; i < sigs.length; i++)
				assertTrue(((Signature) sigs[i - 1]).compareTo((Signature) sigs[i]) <= 0, "sorted");
		}
		assertTrue(((Signature) ((CGAEnvironment.StructureNode) kinds[1]).getChildren(null)[0]).isRuleOrOperation());

		CGAEnvironment.StructureNode styles = assertInstanceOf(CGAEnvironment.StructureNode.class, children[1]);
		assertEquals(I18N.STYLES.value(), styles.getLabel(styles));
		assertNotNull(styles.getImageDescriptor(styles));
		Object[] declared = styles.getChildren(styles);
		assertEquals("[Day, Default, Night]", java.util.Arrays.toString(declared));
		Style night = (Style) declared[2];
		assertNotNull(night.getImageDescriptor(night));
		assertEquals("Lot", ((Definition) night.getChildren(night)[0]).getLabel(null), "a style shows its definitions");
	}
}
