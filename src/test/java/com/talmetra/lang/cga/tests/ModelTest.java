/*
 * Compiles a library file and a main file that imports it, once before all tests, and keeps both
 * function environments in static fields for the tests to read. The tests check which declared
 * definitions a flag mask selects, how signatures parse from and print to strings, that an
 * invocation through the import refers to the library's instance, and the regions and texts of a
 * definition.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;

/** The rules the compile rests on: definition flags, signature strings, references across imports, regions. */
public class ModelTest {
	private static IProject project;
	private static CGAFunctionEnvironment main;
	private static CGAFunctionEnvironment lib;

	@BeforeAll
	static void compile() throws Exception {
		project = Workspace.project("e-model");
		lib = CGAGlobalBuildState.getDefault().getCGAEnvironment(Workspace.write(project, "rules/lib.cga", "attr la = 1\nLR --> NIL\n"));
		main = CGAGlobalBuildState.getDefault().getCGAEnvironment(Workspace.write(project, "rules/main.cga",
				"import lib : \"lib.cga\"\n@Range(min=0, max=10)\nattr a = lib.la\nconst c = 2\nf(x) = x * c\nR --> lib.LR\n"));
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	private static String names(int mask, int value) {
		// Joins with spaces the names that getDeclaredDefinitions returns for main's default
		// style, in the order it returns them.
		return main.getDefaultStyle().getDeclaredDefinitions(mask, value).stream().map(Definition::getName).collect(Collectors.joining(" "));
	}

	@Test
	void declaredDefinitionsByFlags() {
		// Mask 0 selects everything: the imported definitions come first with their "lib." prefix,
		// then main's own in source order.
		assertEquals("lib.la lib.LR a c f R", names(0, 0));
		assertEquals("lib.la a c f", names(9, 1));
		assertEquals("lib.LR R", names(9, 8));
		// Each following pair narrows a list above it; for example mask 25 with value 17 keeps "a
		// c f" from the "a c f R" of mask 16.
		assertEquals("a c f R", names(16, 16));
		assertEquals("a c f", names(25, 17));
		assertEquals("R", names(25, 24));
		assertEquals("lib.LR", names(57, 40));
		assertEquals("a", names(31, 21));
	}

	@Test
	void signatureStrings() {
		Signature imp = Signature.forString("import:?;hs,prefix,cgaPath");
		assertEquals("import", imp.getName());
		assertFalse(imp.isFunction() || imp.isRuleOrOperation());
		assertEquals(CGAType.STR, imp.getParamType(1));
		assertEquals("cgaPath", imp.getParamName(1));
		// The path given after the leading comma must come back as BRANCHING_PATH, and such a
		// signature counts as a rule or operation that returns a shape.
		Signature branch = Signature.forString("," + Signature.BRANCHING_PATH[0] + ",case;");
		assertArrayEquals(Signature.BRANCHING_PATH, branch.getPath());
		assertTrue(branch.isRuleOrOperation());
		assertEquals(CGAType.SHAPE, branch.getReturnType());
		Signature f = main.getDefaultStyle().getDefinition("f", 1).getAnyInstance().getSignature();
		assertEquals("f:f;?,x", f.toString());
		assertTrue(f.isFunction());
		// Equality ignores parameter names: f, declared with x, equals a signature parsed with y.
		assertEquals(f, Signature.forString("f:f;?,y"));
	}

	@Test
	void referencesAcrossImportsAndRegions() {
		DefinitionInstance<?> la = lib.getDefaultStyle().getDefinition("la", 0).getAnyInstance();
		Invocation use = main.getNodes(Invocation.class).stream().filter(i -> i.getName().equals("lib.la")).findFirst().get();
		assertTrue(use.refersTo(la));
		// refersTo resolves through the import to lib's la instance and not to LR, another
		// definition of the same file.
		assertFalse(use.refersTo(lib.getDefaultStyle().getDefinition("LR", 0).getAnyInstance()));

		Definition a = main.getDefaultStyle().getDefinition("a", 0);
		String text = main.getDocument().get();
		CGARegion region = a.getRegion();
		assertEquals("a", text.substring(region.getStart(), region.getEnd()));
		assertEquals("@Range(min=0, max=10)\nattr a = lib.la", a.getFullText());
		assertEquals(2, region.getLineZeroBased());
		Style style = main.getDefaultStyle();
		assertTrue(style.getDeclarations().iterator().next().getRegion().getStart() < 0, "the Default style is declared by no text");
	}
}
