/*
 * Searches for references, declarations and unused declarations over a library file and a main
 * file that imports it, then checks the search view's page. Both files are written and main's
 * environment is compiled once before all tests, and afterwards every query registered with the
 * search UI is removed before the project is deleted. matches turns the matches of one file into
 * "name@offset:text" strings, so expected lists can be built with indexOf on the sources. The last
 * test drives the result page in flat and tree layout and steps to a match in an editor.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.search.CGASearchQuery;
import com.talmetra.lang.cga.search.CGASearchResult;
import com.talmetra.lang.cga.search.CGASearchResultPage;
import com.talmetra.lang.cga.search.DecoratingFileSearchLabelProvider;
import com.talmetra.lang.cga.search.FileLabelProvider;
import com.talmetra.lang.cga.search.FileMatch;
import com.talmetra.lang.cga.search.SortAction;

/** Searching references, declarations and unused declarations, and the result page. */
public class SearchTest {
	private static final String LIB = "attr height = 10\n@Enum(valuesAttr=kinds)\nattr kind = \"a\"\nattr kinds = \"a\"\nattr spare = 3\n"
			+ "unused(x) = x + 1\ntwice(x) = x * height\nLot --> extrude(twice(height)) Mass\nMass --> NIL\n";
	private static final String MAIN = "import lib : \"shared/lib.cga\"\nstyle Night\nattr k = lib.kind\n"
			+ "Lot --> extrude(lib.height) lib.Mass\nNight$Lot --> extrude(lib.height) lib.Mass\n";
	private static IProject project;
	private static XFile lib, main;

	@BeforeAll
	static void createProject() throws Exception {
		project = Workspace.project("k-search");
		lib = Workspace.write(project, "rules/shared/lib.cga", LIB);
		main = Workspace.write(project, "rules/app/main.cga", MAIN);
		CGAGlobalBuildState.getDefault().getCGAEnvironment(main);
	}

	@AfterAll
	static void deleteProject() throws Exception {
		for (ISearchQuery query : NewSearchUI.getQueries())
			NewSearchUI.removeQuery(query);
		project.delete(true, true, null);
	}

	private static CGAFunctionEnvironment env(XFile file) throws Exception {
		return CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
	}

	private static DefinitionInstance<?> height() throws Exception {
		// Instance 0 of height in lib's default style is the definition that every reference
		// search here starts from.
		return env(lib).getDefaultStyle().getDefinition("height", 0).getInstance(0);
	}

	private static CGASearchQuery<?> run(CGASearchQuery.Search search, Object scope) {
		CGASearchQuery<?> query = new CGASearchQuery<Object>(search, scope);
		assertTrue(query.run(null).isOK());
		return query;
	}

	/** The matches of the file as "name@offset:text" (the result keeps them in offset order). */
	private static List<String> matches(CGASearchResult result, XFile file, String source) {
		List<String> found = new ArrayList<String>();
		for (Match m : result.getMatches(XFile.getIResource(file))) {
			assertEquals(m.getOffset(), ((FileMatch) m).getCGARegion().getStart());
			found.add(file.getName() + "@" + m.getOffset() + ":" + source.substring(m.getOffset(), m.getOffset() + m.getLength()));
		}
		return found;
	}

	@Test
	void referencesOfAnAttributeAreFoundInBothFiles() throws Exception {
		CGASearchQuery<?> query = run(CGASearchQuery.Search.REFERENCES, height());
		// The declaration itself is not a match; the offsets land on height 4 characters into "x *
		// height" and 6 into "twice(height)".
		assertEquals(List.of("lib.cga@" + (LIB.indexOf("x * height") + 4) + ":height", "lib.cga@" + (LIB.indexOf("twice(height)") + 6) + ":height"),
				matches(query.getSearchResult(), lib, LIB));
		assertEquals(List.of("main.cga@" + MAIN.indexOf("lib.height") + ":lib.height", "main.cga@" + MAIN.lastIndexOf("lib.height") + ":lib.height"),
				matches(query.getSearchResult(), main, MAIN));
		// The label counts all 4 references, 2 in each file.
		assertEquals("Found 4 occurrences of 'height'", query.getLabel());
	}

	@Test
	void declarationsOfAStyleAreItsDeclarationAndItsDefinitions() throws Exception {
		CGASearchQuery<?> query = run(CGASearchQuery.Search.DECLARATIONS, env(main).getStyle("Night"));
		// The first "Night" in MAIN is the one in "style Night", so the declaration and the
		// style-prefixed rule are the two matches.
		assertEquals(List.of("main.cga@" + MAIN.indexOf("Night") + ":Night", "main.cga@" + MAIN.indexOf("Night$Lot") + ":Night$Lot"),
				matches(query.getSearchResult(), main, MAIN));
		assertEquals("Found 2 occurrences of 'Night'", query.getLabel());
	}

	@Test
	void unusedDeclarationsSkipUsedAttributesAndEnumValuesAttributes() throws Exception {
		CGASearchQuery<?> query = run(CGASearchQuery.Search.UNUSED_DECLARATIONS, env(lib));
		// height and twice are used in lib, kind only in main, kinds names the values of kind's @Enum
		assertEquals(List.of("lib.cga@" + LIB.indexOf("attr spare") + ":attr spare = 3", "lib.cga@" + LIB.indexOf("unused(") + ":unused(x) = x + 1"),
				matches(query.getSearchResult(), lib, LIB));
		// Unused declarations are matched with their full text, as "attr spare = 3" shows, not
		// just by name.
		assertEquals("Found 2 unused declarations", query.getLabel());
	}

	private static List<String> rows(TableViewer table) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table.getTable().getItems())
			rows.add(item.getText());
		return rows;
	}

	/**
	 * Flattens the tree depth first, each item before its children, so expanded folders come
	 * before their files and lines.
	 */
	private static List<TreeItem> items(TreeItem[] items, List<TreeItem> out) {
		for (TreeItem item : items) {
			out.add(item);
			items(item.getItems(), out);
		}
		return out;
	}

	private static List<String> texts(TreeViewer tree) {
		List<String> texts = new ArrayList<String>();
		for (TreeItem item : items(tree.getTree().getItems(), new ArrayList<TreeItem>()))
			texts.add(item.getText());
		return texts;
	}

	@Test
	void searchViewShowsFilesAndLinesInTableAndTree() throws Exception {
		CGASearchQuery<?> query = new CGASearchQuery<Object>(CGASearchQuery.Search.REFERENCES, height());
		assertTrue(NewSearchUI.runQueryInForeground(null, query).isOK());
		// runQueryInForeground shows the result in the search view, whose active page must be the
		// CGA page holding this query's result.
		CGASearchResultPage page = assertInstanceOf(CGASearchResultPage.class, NewSearchUI.getSearchResultView().getActivePage());
		assertEquals(query.getSearchResult(), page.getInput());

		// flat: the files, "name - path" first, then "path - name" after the sort action
		page.setLayout(AbstractTextSearchViewPage.FLAG_LAYOUT_FLAT);
		TableViewer table = (TableViewer) page.getViewer();
		List<String> byName = List.of("lib.cga - /k-search/rules/shared (2 matches)", "main.cga - /k-search/rules/app (2 matches)");
		// The table may fill after the layout change, hence the wait; sorting by name puts lib.cga
		// before main.cga.
		assertTrue(Workspace.waitFor(() -> rows(table).equals(byName)), rows(table).toString());
		new SortAction("Path", page, FileLabelProvider.SHOW_PATH_LABEL).run();
		List<String> byPath = List.of("/k-search/rules/app - main.cga (2 matches)", "/k-search/rules/shared - lib.cga (2 matches)");
		// By path the app folder sorts before shared, which reverses the rows.
		assertTrue(Workspace.waitFor(() -> rows(table).equals(byPath)), rows(table).toString());

		// tree: folders before files, each use as its numbered line, the use highlighted
		page.setLayout(AbstractTextSearchViewPage.FLAG_LAYOUT_TREE);
		TreeViewer tree = (TreeViewer) page.getViewer();
		tree.expandAll();
		List<String> lines = List.of("k-search", "rules", "app", "main.cga (2 matches)", "4:Lot --> extrude(lib.height) lib.Mass",
				"5:Night$Lot --> extrude(lib.height) lib.Mass", "shared", "lib.cga (2 matches)", "7:twice(x) = x * height", "8:Lot --> extrude(twice(height)) Mass");
		assertTrue(Workspace.waitFor(() -> texts(tree).equals(lines)), texts(tree).toString());
		// Item 4 is the first numbered line of main.cga; its data is a CGARegion holding exactly
		// one of the displayed matches.
		TreeItem line = items(tree.getTree().getItems(), new ArrayList<TreeItem>()).get(4);
		assertEquals(1, page.getDisplayedMatchCount(line.getData()));
		StyledString label = ((FileLabelProvider) ((DecoratingFileSearchLabelProvider) tree.getLabelProvider()).getStyledStringProvider())
				.getStyledText(assertInstanceOf(CGARegion.class, line.getData()));
		StyleRange highlight = label.getStyleRanges()[1];
		// Style range 1 of the line's label must cover the use, lib.height, and carry a background
		// colour.
		assertEquals("lib.height", label.getString().substring(highlight.start, highlight.start + highlight.length));
		assertNotNull(highlight.background);

		// stepping to a match shows it in an editor and leaves the search view active
		IWorkbenchPage workbenchPage = page.getSite().getPage();
		workbenchPage.activate(NewSearchUI.getSearchResultView());
		page.gotoNextMatch();
		assertNotNull(workbenchPage.getActiveEditor());
		assertSame(NewSearchUI.getSearchResultView(), workbenchPage.getActivePart());
		workbenchPage.closeAllEditors(false);
	}
}
