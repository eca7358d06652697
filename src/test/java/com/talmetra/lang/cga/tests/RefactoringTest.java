/*
 * Runs refactoring edits and the rules they rest on, on files compiled by the shared global build
 * state, in one project created before all tests. One test applies a change collection across an
 * importing and an imported file, once writing the files and once changing only the build states'
 * documents. Another checks how insert contexts pad text, where findInsertPosition places imports,
 * functions and rules, and how the matches of a reference search are counted in a region. The last
 * checks name verifiers, parameter text and node order.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.io.XFile;
import org.corebounce.ui.InputVerifiers.AbstractVerifier;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.search.CGASearchQuery;
import com.talmetra.lang.cga.search.FileMatch;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;
import com.talmetra.text.cga.CGARefactoringUtils.Context;
import com.talmetra.text.cga.CGARefactoringUtils.Position;

/** Refactoring edits on compiled files, and the rules they rest on. */
public class RefactoringTest {
	private static IProject project;
	private static final CGAGlobalBuildState STATE = CGAGlobalBuildState.getDefault();

	@BeforeAll
	static void createProject() {
		project = Workspace.project("l-refactor");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	/**
	 * Finds the first invocation with the given name among the environment's nodes; get() throws
	 * when no invocation has that name.
	 */
	private static Invocation use(CGAFunctionEnvironment env, String name) {
		return env.getNodes(Invocation.class).stream().filter(i -> i.getName().equals(name)).findFirst().get();
	}

	@Test
	void changeCollectionOverTwoFiles() throws Exception {
		XFile a = Workspace.write(project, "rules/a.cga", "attr h = 10\nLot --> extrude(h) Mass\n");
		XFile b = Workspace.write(project, "rules/b.cga", "import a : \"a.cga\"\nattr w = a.h\n");
		// The same edits run twice, and the files are written back after the writing pass so that
		// the document-only pass starts from the same texts.
		for (boolean changeFile : new boolean[] { true, false }) {
			CGAFunctionEnvironment envA = STATE.getCGAEnvironment(a);
			CGAFunctionEnvironment envB = STATE.getCGAEnvironment(b);
			CGAChangeCollection changes = new CGAChangeCollection("edit", changeFile);
			// Only the use inside extrude is renamed; the declaration "attr h = 10" stays, as the
			// expected text shows.
			changes.replace(use(envA, "h"), Context.PARAMLIST, "height", Context.PARAMLIST);
			changes.delete(use(envA, "Mass"));
			changes.replace(use(envB, "a.h"), Context.WHITESPACE, "a.h * 2", Context.WHITESPACE);
			changes.replaceFull(envB.getDefaultStyle().getDefinition("w", 0).getAnyInstance(), Context.NEWLINE, "attr w = 5", Context.NEWLINE);
			// The add goes at the end of b, after its last line break, and b then ends in "attr d
			// = 1" with no newline.
			changes.add(envB, envB.getDocument().getLength(), Context.NEWLINE, "attr d = 1", Context.NEWLINE);
			changes.apply(null, false);
			if (changeFile) {
				assertEquals("attr h = 10\nLot --> extrude(height) \n", a.readFullyString());
				// Both the a.h replacement and the full replacement touch w's line, and only "attr
				// w = 5" shows in the result.
				assertEquals("import a : \"a.cga\"\nattr w = 5\nattr d = 1", b.readFullyString());
				Workspace.write(project, "rules/a.cga", "attr h = 10\nLot --> extrude(h) Mass\n");
				Workspace.write(project, "rules/b.cga", "import a : \"a.cga\"\nattr w = a.h\n");
			} else {
				assertEquals("attr h = 10\nLot --> extrude(height) \n", STATE.getBuildState(a).getDocument().get());
				assertEquals("import a : \"a.cga\"\nattr w = 5\nattr d = 1", STATE.getBuildState(b).getDocument().get());
				// With changeFile false, the file on disk keeps its old text while the build
				// state's document has changed.
				assertEquals("attr h = 10\nLot --> extrude(h) Mass\n", a.readFullyString(), "documents only");
			}
		}
	}

	@Test
	void contextsAndInsertPositions() throws Exception {
		assertEquals("a", CGARefactoringUtils.insert(new Document("f(x)"), 2, Context.PARAMLIST, "a", Context.PARAMLIST).getText());
		// Offset 1 falls between "a" and "b" of "ab cd", and the whitespace contexts on both sides
		// pad the inserted x to " x ".
		assertEquals(" x ", CGARefactoringUtils.insert(new Document("ab cd"), 1, Context.WHITESPACE, "x", Context.WHITESPACE).getText());

		String source = "version \"2024.0\"\n/* comment */\nattr a = 1\nf(x) = x\nLot --> NIL\n";
		CGAFunctionEnvironment env = STATE.getCGAEnvironment(Workspace.write(project, "rules/p.cga", source));
		IDocument doc = env.getDocument();
		CGAFunctionEnvironment rules = STATE.getCGAEnvironment(Workspace.write(project, "rules/q.cga", "version \"2024.0\"\nLot --> NIL\n"));
		// The version line is 16 characters long, so 16 is the offset of its line break: the
		// import position is the end of that line, although the hint was 30.
		assertEquals(16, CGARefactoringUtils.findInsertPosition(rules.getDocument(), rules, rules.getDefaultStyle(), Position.IMPORT, 30));
		assertEquals(source.indexOf("\nLot"), CGARefactoringUtils.findInsertPosition(doc, env, env.getDefaultStyle(), Position.FUNCTION, 0));
		assertEquals(source.indexOf("*/") + 2, CGARefactoringUtils.findInsertPosition(doc, env, env.getDefaultStyle(), Position.RULE, 20));

		env = STATE.getCGAEnvironment(Workspace.write(project, "rules/p.cga", source + "attr g = f(1) + f(2)\n"));
		CGASearchQuery<?> query = new CGASearchQuery<Object>(CGASearchQuery.Search.REFERENCES, env.getDefaultStyle().getDefinition("f", 1).getAnyInstance());
		query.run(null);
		FileMatch match = (FileMatch) query.getSearchResult().getMatches(query.getSearchResult().getElements()[0])[0];
		assertEquals(2, query.getSearchResult().getMatchCount());
		// One of the two references to f lies in the first match's region, and none lies in the
		// region of a.
		assertEquals(1, CGARefactoringUtils.getNumberOfMatches(match.getCGARegion(), query.getSearchResult()));
		assertEquals(0, CGARefactoringUtils.getNumberOfMatches(env.getDefaultStyle().getDefinition("a", 0).getRegion(), query.getSearchResult()));
	}

	@Test
	void namesParamsAndNodeOrder() throws Exception {
		CGAFunctionEnvironment env = STATE.getCGAEnvironment(Workspace.write(project, "rules/n.cga",
				"attr a = 1 + 2\nf(x) = x\nY(p, q) --> NIL\nLot --> Y(1, \"s\\\"t\")\n"));
		Style style = env.getDefaultStyle();
		AbstractVerifier unique = NodeUtilities.getUniqueNameVerifier(style);
		// Each of these names is rejected for its own reason: empty, a leading digit, a keyword, a
		// builtin, or a name the style already declares.
		for (String bad : new String[] { "", "1x", "attr", "sin", "Lot", "f" }) {
			assertFalse(unique.isValid(bad), bad);
			assertTrue(unique.getErrorMessage() != null && !unique.getErrorMessage().isEmpty());
		}
		assertTrue(unique.isValid("Fresh"));
		assertTrue(NodeUtilities.getNameVerifier(style).isValid("Lot"), "only the unique verifier knows the rules");

		assertEquals("(1, \"s\\\"t\")", NodeUtilities.getParamsText(use(env, "Y")));

		List<String> pre = NodeUtilities.getLocalNodes(env).stream().limit(4).map(CGANode::getFullText).collect(Collectors.toList());
		List<String> post = NodeUtilities.getLocalNodesInPostOrder(env).stream().limit(4).map(CGANode::getFullText).collect(Collectors.toList());
		assertEquals(List.of("attr a = 1 + 2", "1 + 2", "1", "2"), pre);
		// Pre-order yields a node before its children and post-order after them; both start with
		// the nodes of "attr a = 1 + 2".
		assertEquals(List.of("1", "2", "1 + 2", "attr a = 1 + 2"), post);
	}
}
