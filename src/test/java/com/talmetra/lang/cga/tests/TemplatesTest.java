/*
 * Builds one shared environment from a rule file with an attribute, a function and two rules, then
 * checks which template names each TemplateSet offers. It also checks the exact patterns of some
 * builtin templates. The helpers look up templates by name within a set, and builtin signatures by
 * their type string. Further checks cover CGATemplates invocation strings and the templates built
 * for infix, index and array operators.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.templates.Template;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.ast.Signature;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.parser.CGAParser;

/** The templates of a rule file's environment. */
public class TemplatesTest {
	private static IProject project;
	/**
	 * Set once in compile and read by every helper and test.
	 */
	private static CGAEnvironment env;

	@BeforeAll
	static void compile() throws Exception {
		project = Workspace.project("h-templates");
		env = CGAGlobalBuildState.getDefault().getCGAEnvironment(Workspace.write(project, "rules/t.cga",
				"attr height = 10\nf(x) = x * 2\nLot --> extrude(height) Mass\nMass --> NIL\n"));
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	/**
	 * Names in the order getTemplates returns them.
	 */
	private static List<String> names(TemplateSet set) {
		return Arrays.stream(env.getTemplates(set)).map(Template::getName).collect(Collectors.toList());
	}

	private static Template template(TemplateSet set, String name) {
		// The first template of that name; orElseThrow fails the test when the set lacks it.
		return Arrays.stream(env.getTemplates(set)).filter(t -> t.getName().equals(name)).findFirst().orElseThrow();
	}

	/**
	 * Matches the whole type string, as with "+:s;sf" below.
	 */
	private static Signature builtin(String typeString) {
		return env.getBuiltins().stream().filter(s -> s.getTypeString().equals(typeString)).findFirst().orElseThrow();
	}

	@Test
	void templateSetsOfTheEnvironment() {
		// ALL holds keyword templates plus the declared rule Lot and the function f(x).
		assertTrue(names(TemplateSet.ALL).containsAll(List.of("import", "version", "style", "attribute", "Lot", "f(x)")), "ALL asked first");
		List<String> floats = names(TemplateSet.FLOAT_FUNCTIONS);
		assertTrue(floats.containsAll(List.of("f(x)", "height", "sin(x)", "len(inputString)")), floats.toString());
		// The float set leaves out p(probability) while it holds the declared function, the
		// attribute and builtins.
		assertFalse(floats.contains("p(probability)"));

		assertTrue(names(TemplateSet.OPERATIONS_AND_RULES).containsAll(List.of("Lot", "Mass", "extrude(height)")));
		// Enum placeholders list the allowed choices, and ${shape_or_op} marks the body of the
		// selector.
		assertEquals("comp(${compType:enum(f,e,v)}) { ${selector:enum(front,back,left,right,top,bottom,side,vertical,horizontal,all)} : ${shape_or_op} }",
				template(TemplateSet.OPERATIONS_AND_RULES, "comp(compType) { selector : operations }").getPattern());
		assertEquals("split(${axis:enum(x,y,z)}) { ${size:float} : ${shape_or_op} }",
				template(TemplateSet.OPERATIONS_AND_RULES, "split(axis) { size : operations }").getPattern());

		// Declared functions and attributes also appear in FUNCTIONS, not only in ALL.
		assertTrue(names(TemplateSet.FUNCTIONS).containsAll(List.of("f(x)", "height", "sin(x)")), "declared functions after ALL");
	}

	@Test
	void invocationsAndOperatorForms() {
		// The invocation fills a string parameter with "" and float parameters with 0.
		assertEquals("substring(\"\", 0, 0)", CGATemplates.toInvocationString(template(TemplateSet.STR_FUNCTIONS, "substring(inputString, startPos, endPos)")));

		// The expected pattern types parameter a as str and b as float, and the name puts the
		// operator between the operands.
		Template plus = CGATemplates.newTemplate(env, builtin("+:s;sf"));
		assertEquals("a + b", plus.getName());
		assertEquals("${a:str} + ${b:float}", plus.getPattern());
		// The index operator is looked up by its parser token name and renders as a[b] with a
		// float array and a float index.
		Template index = CGATemplates.newTemplate(env, builtin(CGAParser.tokenNames[CGAParser.INDEX] + ":f;Ff"));
		assertEquals("a[b]", index.getName());
		assertEquals("${a:floatArray}[${b:float}]", index.getPattern());
		Template array = CGATemplates.newTemplate(env, builtin(CGAParser.tokenNames[CGAParser.ARRAY] + ":F;ff"));
		// The array builtin's invocation shows two zero elements.
		assertEquals("[0, 0]", CGATemplates.toInvocationString(array));
	}
}
