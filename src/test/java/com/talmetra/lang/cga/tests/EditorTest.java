/*
 * Opens rule files in the CGA editor inside the running workbench and drives its pieces directly.
 * These are the document partitions, markers from reconciling typed text, the annotation hover,
 * the double-click strategy and content assist. Content assist includes a template whose variable
 * adds an attribute declaration. Each test writes its own file in a shared project. Editors are
 * closed after each test without saving, and the project is deleted after all tests.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.io.XFile;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.esri.cgapp.CGAPartitionScanner;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.editor.CGAEditor;
import com.talmetra.lang.cga.editor.CGATemplateContext;
import com.talmetra.text.cga.CGAEditorContributor;
import com.talmetra.text.cga.Config;

/** The CGA editor opened on a rule file (partitions, reconcile, hover, double click, content assist). */
public class EditorTest {
	private static IProject project;

	@BeforeAll
	static void createProject() {
		project = Workspace.project("m-editor");
	}

	@AfterEach
	void closeEditors() {
		// Passing false closes without saving, so a test's edits never reach the file.
		WorkbenchUtilities.getActivePage().closeAllEditors(false);
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	private static CGAEditor open(String name, String content) throws Exception {
		XFile file = Workspace.write(project, "rules/" + name, content);
		// assertInstanceOf fails if the file opens in another editor, and returns the editor
		// already typed.
		return assertInstanceOf(CGAEditor.class, IDE.openEditor(WorkbenchUtilities.getActivePage(), (IFile) XFile.getIResource(file)));
	}

	private static ISourceViewer viewer(CGAEditor editor) {
		return (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
	}

	private static SourceViewerConfiguration configuration(CGAEditor editor) {
		// Builds a new configuration the same way the editor does, to reach a double-click
		// strategy and content assistant equal to the installed ones.
		return Config.newSourceViewerConfiguration(editor, EditorsUI.getPreferenceStore());
	}

	private static IMarker[] markers(CGAEditor editor) {
		try {
			// Checked exceptions are wrapped, so this helper can be used inside the waitFor
			// lambda.
			return Workspace.markers(XFile.get(editor.getEditorInput().getAdapter(IFile.class)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void opensAndReconcilesIntoMarkersAndHover() throws Exception {
		CGAEditor editor = open("m.cga", "// lot\nattr height = 10\nLot --> color(\"#ff0000\")\n");
		assertInstanceOf(CGAEditorContributor.class, editor.getEditorSite().getActionBarContributor());
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		// Offset 2 lies inside "// lot", and the offset of "#ff" lies inside the quoted colour.
		assertEquals(CGAPartitionScanner.COMMENT, TextUtilities.getContentType(document, CGAPartitionScanner.PARTITIONING, 2, false));
		assertEquals(CGAPartitionScanner.STRING, TextUtilities.getContentType(document, CGAPartitionScanner.PARTITIONING, document.get().indexOf("#ff"), false));

		// Appending an unclosed "extrude(" makes the reconciled text contain a syntax error.
		document.replace(document.getLength(), 0, "Mass --> extrude(\n");
		ISourceViewer viewer = viewer(editor);
		// waitFor polls until reconciling has produced exactly one marker and the hover shows text
		// on its line. The hover takes 0-based lines while LINE_NUMBER is 1-based, hence the - 1.
		assertTrue(Workspace.waitFor(() -> markers(editor).length == 1
				&& !editor.getAnnotationHover(viewer).getHoverInfo(viewer, markers(editor)[0].getAttribute(IMarker.LINE_NUMBER, 0) - 1).isEmpty()));
		IMarker marker = markers(editor)[0];
		assertEquals(IMarker.SEVERITY_ERROR, marker.getAttribute(IMarker.SEVERITY, -1));
		assertEquals(marker.getAttribute(IMarker.MESSAGE, ""), editor.getAnnotationHover(viewer).getHoverInfo(viewer, marker.getAttribute(IMarker.LINE_NUMBER, 0) - 1));
	}

	@Test
	void doubleClickSelectsDottedIdentifier() throws Exception {
		CGAEditor editor = open("d.cga", "A --> lib.Lot.\n");
		ISourceViewer viewer = viewer(editor);
		// In "A --> lib.Lot." offset 7 falls inside "lib". The expected Point(6, 7) is offset 6
		// with length 7, which is "lib.Lot" without the trailing dot.
		viewer.setSelectedRange(7, 0);
		configuration(editor).getDoubleClickStrategy(viewer, IDocument.DEFAULT_CONTENT_TYPE).doubleClicked(viewer);
		assertEquals(new org.eclipse.swt.graphics.Point(6, 7), viewer.getSelectedRange());
	}

	@Test
	void contentAssistAndAddOnDeclaration() throws Exception {
		CGAEditor editor = open("c.cga", "attr width = 5\nLot --> extrude()\n");
		ISourceViewer viewer = viewer(editor);
		IDocument document = viewer.getDocument();
		// The caret goes between "(" and ")", so the prefix is empty and no template is filtered
		// out.
		int offset = document.get().indexOf("()") + 1;
		List<String> names = Arrays.stream(configuration(editor).getContentAssistant(viewer).getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE)
				.computeCompletionProposals(viewer, offset)).map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
		// "width" comes from the file's own attr and "sin(x)" from the builtins, both matched on
		// display strings.
		assertTrue(names.stream().anyMatch(n -> n.startsWith("width")), names.toString());
		assertTrue(names.stream().anyMatch(n -> n.startsWith("sin(x)")), names.toString());

		// Built by hand the way the processor builds it, with a zero-length position at the caret.
		CGATemplateContext context = new CGATemplateContext(CGATemplates.getContextTypeRegistry().getContextType(TemplateSet.ALL.getContextId()),
				document, new Position(offset, 0), editor.getCGAEnvironment());
		// In ${height:attr(height, 10)} the variable inserts its name, and its resolver collects
		// the declaration "attr height = 10".
		Template template = new Template("height", "", TemplateSet.ALL.getContextId(), "${height:attr(height, 10)}", false);
		new TemplateProposal(template, context, new Region(offset, 0), null).apply(viewer, '\0', 0, offset);
		// The expected text shows the declaration placed after the existing attr line and "height"
		// inside the parentheses.
		assertEquals("attr width = 5\nattr height = 10\nLot --> extrude(height)\n", document.get());
	}
}
