/*
 * Compiles a rule file and checks that the build state's scanner then gives each word the token of
 * its kind. scan runs the scanner over the whole document and maps each token's text to its token.
 * The test takes the build state before compiling, waits until height reads as ATTR, and then
 * checks one word of each kind.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IToken;
import org.junit.jupiter.api.Test;

import com.esri.cgapp.CGAScanner;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.Config;

/** After a compile, the build state's scanner colours the file's declared words. */
public class ScannerTest {

	/** The token of each text the scanner returns, the first one per text. */
	private static Map<String, IToken> scan(CGABuildState state) throws Exception {
		IDocument document = state.getDocument();
		CGAScanner scanner = state.getCGAScanner();
		scanner.setRange(document, 0, document.getLength());
		Map<String, IToken> result = new HashMap<String, IToken>();
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken())
			result.putIfAbsent(document.get(scanner.getTokenOffset(), scanner.getTokenLength()), token);
		return result;
	}

	@Test
	void buildStateScannerGetsTheDeclaredWords() throws Exception {
		new Config().runOnSWTThread();
		IProject project = Workspace.project("e-scanner");
		try {
			XFile file = Workspace.write(project, "rules/s.cga", "@Range(min=0, max=10)\nattr height = 10\nconst n = 3\nf(x) = x * 2\n"
					+ "Lot --> extrude(f(height) + n + sin(1)) Mass\nMass --> case height > 5 : NIL else : i(\"height\")\n");
			CGABuildState state = CGAGlobalBuildState.getDefault().getBuildState(file);
			CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
			// The declared words arrive only after the compile, so the scan is repeated, and an
			// exception during a scan counts as not yet.
			assertTrue(Workspace.waitFor(() -> {
				try {
					return scan(state).get("height") == CGAScanner.ATTR;
				} catch (Exception e) {
					return false;
				}
			}));
			Map<String, IToken> tokens = scan(state);
			assertSame(CGAScanner.CONSTANT, tokens.get("n"));
			assertSame(CGAScanner.FUNCTION, tokens.get("f"));
			assertSame(CGAScanner.OPERATION, tokens.get("Mass"));
			assertSame(CGAScanner.BULTIN_FUNCTION, tokens.get("sin"));
			assertSame(CGAScanner.BULTIN_OPERATION, tokens.get("extrude"));
			assertSame(CGAScanner.KEYWORD, tokens.get("case"));
			assertSame(CGAScanner.ANNOTATION, tokens.get("@Range"));
			// A string literal stays DEFAULT even though its content is a declared attribute's
			// name, and so does the number 10.
			assertSame(CGAScanner.DEFAULT, tokens.get("\"height\""));
			assertSame(CGAScanner.DEFAULT, tokens.get("10"));
		} finally {
			project.delete(true, true, null);
		}
	}
}
