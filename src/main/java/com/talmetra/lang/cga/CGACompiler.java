package com.talmetra.lang.cga;

import com.esri.cgapp.CGAPreprocessor;
import com.esri.lang.cga.CGACompilationUnit;
import com.esri.lang.cga.CGALexerWrapper;
import com.esri.lang.cga.CGAParserWrapper;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGAPathLiteral;
import com.esri.lang.cga.ast.StrLiteral;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.parser.CGALexer;
import com.talmetra.lang.cga.parser.CGAParser;
import com.talmetra.lang.cga.parser.TreeUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Trace;

/**
 * CGA "compiler" front-end: lexes, parses and compiles CGA content into a 
 * function environment, and extracts the import declarations of CGA content.
 */
public final class CGACompiler {

	/**
	 * The default CGA "compiler" that compiles the given CGA content into the given 
	 * function environment.
	 * @param environment The function environment to compile into
	 * @param content CGA file content.
	 * @throws IOException If compiling the document fails for some reason.
	 */
	public static void compile(CGAFunctionEnvironment environment, String content) 
			throws IOException {

		// The environment's problem list is cleared here before compiling, so each compile reports
		// only its own problems.
		Trace.m(false);

		compile(environment, content, false);
	}
	public static void compile(CGAFunctionEnvironment environment, String content, boolean preserveExistingProblems) 
			throws IOException {

		// With preserveExistingProblems set, earlier errors stay and make the ERROR check below
		// stop the compile before any definitions are compiled.
		if (!preserveExistingProblems)
			environment.getProblems().clear();

		// Prepare for parsing
		CGALexerWrapper lexer = new CGALexerWrapper(environment, content);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		environment.offsetAndAddTokens(tokens);
		CGAParser parser = new CGAParserWrapper(environment, tokens);

		try {

			// Parse the current file
			CommonTree tree = parser.cga().getTree();

			// Break out if there are parser problems
			if (tree == null || environment.getProblems().has(CGAProblem.ERROR)) {
				return;
			}

			tree.setUnknownTokenBoundaries();

			// Trace tree if requested
			if (CGAParserWrapper.TRACE_TREE != null) {
				CGAParserWrapper.TRACE_TREE.println(TreeUtilities.toFullTree(tree));
			}

			// Compile definitions and, at the outermost import levels, instantiate them
			com.esri.lang.cga.CGACompiler.compileDefinitions(environment, tree);
			// Instances are compiled only at import depth 0 or 1; more deeply nested imports
			// contribute definitions only.
			if (environment.importStackSize() < 2)
				com.esri.lang.cga.CGACompiler.compileDefinitionInstances(environment);

			// This also catches errors reported by the two compile steps above, not just parser
			// errors.
			if (!environment.getProblems().has(CGAProblem.ERROR)) {
				environment.setVTables();
			}
		
		} catch (RecognitionException e) {

			// Recognition failures become problems at the current scope source; any other
			// exception goes to compilationError, so neither escapes this method.
			environment.problem(environment.getCurrentScopeSource(), e);

		} catch (Exception e) {

			com.esri.lang.cga.CGACompiler.compilationError(environment, e);
		}
	}

	// Returns the index of the next non-whitespace token after i, or -1
	private static int eatWS(CommonTokenStream stream, int i) {
		// Scanning starts at i + 1, so the token at i is never returned.
		while (++i < stream.size())
			if (stream.get(i).getType() != CGAParser.WS)
				return i;
		return -1;
	}
	// Like eatWS, but also skips a balanced parenthesized group
	private static int eatWSAndParentheses(CommonTokenStream stream, int i) {
		if ((i = eatWS(stream, i)) < 0)
			return -1;
		if (stream.get(i).getType() != CGAParser.LPAREN)
			return i;
		// The first pass sees the opening parenthesis at i and raises depth to 1. For "( ( ) ) x"
		// depth runs 1, 2, 1, 0 and the index of x is returned.
		int depth = 0;
		while (i < stream.size()) {
			switch (stream.get(i).getType()) {
			case CGAParser.RPAREN:
				if (--depth == 0)
					return eatWS(stream, i);
				break;
			case CGAParser.LPAREN:
				++depth;
				break;
			}
			i++;
		}
		// An unbalanced group returns -1.
		return -1;
	}
	public static List<XFile> getImports(CGABuildState buildState, String content) 
			throws IOException {
		
		// The preprocessed text is only lexed, not parsed, so imports are found by token pattern
		// alone.
		CGALexer lexer = new CGALexer(new ANTLRReaderStream(new StringReader(CGAPreprocessor.preprocess(content))));
		CommonTokenStream stream = new CommonTokenStream(lexer);
		List<XFile> rc = new ArrayList<XFile>(5);
		CGACompilationUnit compilationUnit = new CGACompilationUnit(null, buildState);

		// The stream is filled first so that size() counts every token.
		stream.fill();
		for (int i = 0; i < stream.size(); i++) {
			Token token = stream.get(i);
			// Scanning stops at the first style token.
			if (token.getType() == CGAParser.STYLE)
				break;
			if (token.getType() == CGAParser.IMPORT) {
				if ((i = eatWS(stream, i)) < 0)
					return rc;
				while (stream.get(i).getType() == CGAParser.ID) {

					StrLiteral prefixStr = new StrLiteral(compilationUnit, null, new TreeUtilities.Synthetic(stream.get(i)));
					
					if ((i = eatWSAndParentheses(stream, i)) < 0)
						return rc;
					if (stream.get(i).getType() != CGAParser.COLON)
						break;
					if ((i = eatWS(stream, i)) < 0)
						return rc;
					if (stream.get(i).getType() != CGAParser.STRING)
						break;

					CGAPathLiteral pathStr = 
						new CGAPathLiteral(compilationUnit, null, new TreeUtilities.Synthetic(stream.get(i)));
					// Entries whose prefix contains a dot are skipped.
					if (prefixStr.toString().contains(CGACommon.tokenText[CGAParser.DOT]))
						continue;
					XFile importFile = XFile.get(CEProjectFolders.resolveFile(CEFolder.RULES, XFile.getIResource(compilationUnit.getDefiningFile()),
						pathStr.evalStr(), true));
					if (importFile == null)
						continue;
					// This adds the path resolved against the first referent's file, not the
					// defining file checked above; failures drop only this entry.
					try {
						rc.add(XFile.get(CEProjectFolders.resolveFile(CEFolder.RULES, 
								XFile.getIResource(((ICGABuildState)compilationUnit.getFirstReferent()).getFile()),
								pathStr.evalStr(), true)));
					} catch (Throwable ignore) {
					}
					if ((i = eatWSAndParentheses(stream, i)) < 0)
						return rc;
				}
				// The token that ended the list (e.g. the next import) is examined again.
				i--;
			}
		}
		return rc;
	}
	
}
