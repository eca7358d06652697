/*
 * Checks the CGA builtins by writing each expression into a fresh function file as its elevation
 * and evaluating it through FunctionFileTest.evaluation. Results that are not floats are read back
 * from the console output of print. All tests share one project, which is created before them and
 * deleted after them.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.corebounce.rcp.Log;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CGAFunctionBuiltins;

/** The builtin function library, evaluated through function files (see FunctionFileTest). */
public class BuiltinsTest {
	private static IProject project;
	/**
	 * Numbers the generated files g0, g1, …, so each eval call writes a file of its own.
	 */
	private static int files;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("g-builtins");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	private static double eval(String expression) throws Exception {
		// A compile error makes evaluation return null, and this call then throws
		// NullPointerException.
		return FunctionFileTest.evaluation(project, "g" + files++, "elevation = " + expression + "\n")._$elevation();
	}

	/** @return what print(expression) writes to the Layer Console */
	private static String printed(String expression) throws Exception {
		// The console length is taken before the call, so the substring afterwards holds only this
		// print's output, trimmed of its line end.
		int start = Log.getOutStream(CGAFunctionBuiltins.CON).toString().length();
		// print is wrapped in len(str(...)) so the elevation stays a float whatever type is
		// printed.
		eval("len(str(print(" + expression + ")))");
		return Log.getOutStream(CGAFunctionBuiltins.CON).toString().substring(start).trim();
	}

	@Test
	void operatorsOnFloatsStringsAndArrays() throws Exception {
		// Worked: 7 % 4 = 3, 2 * 3 = 6 and 1 / 2 = 0.5, so 3 + 6 - 0.5 = 8.5. This shows that /
		// divides as floats.
		assertEquals(8.5, eval("7 % 4 + 2 * 3 - 1 / 2"));
		assertEquals("true", printed("1 < 2 && !(2 >= 3) && 2 != 3 || 1 / 0 > 0"));
		assertEquals("a1.5true", printed("\"a\" + 1.5 + true"));
		assertEquals("false", printed("\"b\" < \"a\" || \"a\" == \"b\""));
		// Arrays add element by element: [1+3, 2+4] gives [4,6].
		assertEquals("[4,6]", printed("[1, 2] + [3, 4]"));
		// Comparing an array with a scalar gives an element-wise bool array, yet comparing two
		// equal arrays with == prints a single true.
		assertEquals("[true,false,false]", printed("[1, 2, 3] < 2"));
		assertEquals("[false,true]", printed("[\"a\", \"b\"] == \"b\""));
		assertEquals("true", printed("[1, 2] == [1, 2]"));
		// Element-wise operands of different sizes throw, and the message names both shapes.
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> eval("size([1, 2] * [1, 2, 3])"));
		assertEquals("Array dimensions do not match: (1x2) vs. (1x3)", e.getMessage());
	}

	@Test
	void arraysAreIndexedConcatenatedAndResized() throws Exception {
		assertEquals(20, eval("[10, 20, 30][1]"));
		// An index past the end reads 0 instead of failing.
		assertEquals(0, eval("[10, 20, 30][3]"));
		// transpose turns the row into a 3x1 column, so [2, 0] is row 2, column 0.
		assertEquals(3, eval("transpose([1, 2, 3])[2, 0]"));
		assertEquals("[1;2]", printed("transpose([1, 2])"));
		assertEquals("[1,2,3,4]", printed("[[1, 2], 3, [4]]"));
		assertEquals("[0,0.5,1]", printed("[0 : 0.5 : 1]"));
		// setElems pads up to the index before setting it, with 0 for floats and "" for strings:
		// [1,2] becomes [1,2,0,0,9].
		assertEquals("[1,2,0,0,9]", printed("setElems([1, 2], 4, 9)"));
		assertEquals("[\"a\",\"\",\"c\"]", printed("setElems([\"a\"], 2, \"c\")"));
	}

	@Test
	void stringFunctions() throws Exception {
		// Trace: substring gives "el", len gives 3, find gives 4 (the second "bc"), and count of
		// "aa" in "aaaa" gives 2. Together they read "el342".
		assertEquals("el342", printed("substring(\"hello\", 1, 3) + len(\"abc\") + find(\"abcabc\", \"bc\", 1) + count(\"aaaa\", \"aa\")"));
		assertEquals(5, eval("float(\"2.5\") * 2"));
	}

	@Test
	void attributeReadersCallTheEvaluation() throws Exception {
		// The values come from Elevation.ATTRS: h is 7.0, name is "lot", flag is true and xs is
		// {1, 2}.
		assertEquals(7, eval("getFloatObjectAttr(\"h\")"));
		assertEquals("lot true", printed("getStringObjectAttr(\"name\") + \" \" + getBoolObjectAttr(\"flag\", false)"));
		assertEquals("[1,2]", printed("getFloatArrayObjectAttr(\"xs\")"));
	}
}
