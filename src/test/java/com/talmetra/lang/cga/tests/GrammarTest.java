/*
 * Runs the generated ANTLR lexer and parser on a source that covers the supported CGA constructs.
 * It compares the tree's token-type skeleton with expected fragments, and pins lexer token numbers
 * and a syntax error message. It also checks CGACompiler's import scan against a build state. The
 * Parser subclass collects error messages so they can be asserted.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGACompiler;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.parser.CGALexer;
import com.talmetra.lang.cga.parser.CGAParser;

/** The CGA grammar: the language subset, the pinned token types, syntax errors; and the import scan. */
public class GrammarTest {
	/**
	 * One line per construct: header declarations, annotations, every operator, array forms, and
	 * rules with comp, split, case and percentages. It also has inserts, a style-prefixed rule and
	 * both comment kinds.
	 */
	static final String ALL = "version \"2024.0\"\n"
			+ "import lib : \"lib.cga\" (a, b)\n"
			+ "style Night\n"
			+ "@Range(min=0, max=10) @Enum(valuesAttr=names)\n"
			+ "attr height = 10\n"
			+ "const n = 3\n"
			+ "f(x, y) = -x * y + 1 % 2 / 3 - 4 < 5 && 6 <= 7 || 8 > 9 && 1 >= 2 && 1 == 1 && 1 != 2 && !true && !false\n"
			+ "g = [1, 2][0] + [1 : 5][1] + len(\"s\")\n"
			+ "Lot --> extrude(height) Mass\n"
			+ "Mass(h) --> comp(f) { top : Roof | side = Facade }\n"
			+ "Facade --> split(y) { ~3 : Floor | 'x : A }*\n"
			+ "Floor --> case height > 5 : A else : B\n"
			+ "Roof --> 30% : X else : Y\n"
			+ "X --> [ t(0, 1, 0) i(\"a.obj\") ] NIL set(height, 3) lib.Lot // line\n"
			+ "Night$Lot --> /* block */ Lot\n";

	private static class Parser extends CGAParser {
		/**
		 * Filled by emitErrorMessage, so syntax errors become values to assert rather than printed
		 * output.
		 */
		final List<String> errors = new ArrayList<String>();

		Parser(String source) {
			super(new CommonTokenStream(new CGALexer(new ANTLRStringStream(source))));
		}

		@Override
		public void emitErrorMessage(String msg) {
			errors.add(msg);
		}
	}

	private static String types(Tree tree) {
		// Example: a node of type 1 with leaves of types 2 and 3 prints "1(2 3)", and a leaf
		// prints only its type.
		StringBuilder sb = new StringBuilder().append(tree.getType());
		for (int i = 0; i < tree.getChildCount(); i++)
			sb.append(i == 0 ? "(" : " ").append(types(tree.getChild(i))).append(i == tree.getChildCount() - 1 ? ")" : "");
		return sb.toString();
	}

	@Test
	void subsetParsesIntoTheFixedTreeTypes() throws Exception {
		Parser parser = new Parser(ALL);
		CommonTree tree = parser.cga().getTree();
		assertEquals(List.of(), parser.errors);
		String t = types(tree);
		// Each fragment is checked as a substring. Fragments ending in "(" pin only the start of a
		// subtree. Any change in the token numbering breaks these strings.
		for (String expected : new String[] { "51(54 98 54 54)", "94(54)", "17(95 64(99 67(54)) 16(99 67(54)))",
				"87(92 15(14(20(", "13(129(54 114) 67(54) 12(67(54)))", "18(73 67(54) 12(",
				"67(90 54(114 114 114) 54(98) 91 62 83(101 114) 54)" })
			assertEquals(true, t.contains(expected), expected + " in " + t);
		// Literal values pin these constants to the numbers used in the fragments above.
		assertEquals(5, CGAParser.ARRAY);
		assertEquals(6, CGAParser.SEQUENCE);
		assertEquals(53, CGAParser.INDEX);
	}

	@Test
	void tokenTypesAndSyntaxErrors() throws Exception {
		CGALexer lexer = new CGALexer(new ANTLRStringStream("import x : \"a\" ( ) // c\n"));
		// One entry per token of the input, spaces included, up to the line comment.
		int[] expected = { 51, 105, 54, 105, 14, 105, 98, 105, 72, 105, 70, 105 };
		for (int type : expected)
			assertEquals(type, lexer.nextToken().getType());
		// The line comment goes to the hidden channel, so the parser never sees it.
		assertEquals(Token.HIDDEN_CHANNEL, lexer.nextToken().getChannel());

		Parser parser = new Parser("Lot --> extrude(1)\nMass --> split(y) { 1 : A\n");
		parser.cga();
		assertEquals(List.of("line 3:0 mismatched input '<EOF>' expecting '}'"), parser.errors);
	}

	@Test
	void importScanStopsAtStyleAndSkipsDottedPrefixes() throws Exception {
		IProject project = Workspace.project("d-imports");
		try {
			XFile file = Workspace.write(project, "rules/main.cga", "");
			CGABuildState state = CGAGlobalBuildState.getDefault().getBuildState(file);
			// Expected: only a and d are listed, resolved against the rules folder. The dotted
			// "b.c" import is skipped, and the scan stops at "style", so e is never reached.
			List<XFile> imports = CGACompiler.getImports(state, "import a : \"a.cga\" (x, y)\nimport d : \"sub/d.cga\"\n"
					+ "import b.c : \"skipped.cga\"\nstyle S\nimport e : \"e.cga\"\n");
			assertEquals(List.of("/d-imports/rules/a.cga", "/d-imports/rules/sub/d.cga"),
					imports.stream().map(x -> x.getFullPath().toString()).toList());
		} finally {
			// Deleted in finally, so a failed assertion still removes the project.
			project.delete(true, true, null);
		}
	}
}
