/*
 * Opens a rule file in a text editor, shows the Inspector view for it, and drives its CGAInspector
 * through the tree viewer held in the private treeUI field. The test walks from the top-level
 * nodes to the Lot definition, checks that opening it highlights its full region in the editor,
 * and checks that a text drag yields Lot's source. The finally block closes editors without saving
 * and deletes the project even when an assertion fails.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.corebounce.inspectors.Inspector;
import org.corebounce.io.XFile;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Style;
import com.talmetra.lang.cga.I18N;
import com.talmetra.lang.cga.inspectors.CGAInspector;

/** The inspector of a rule file in the Inspector view. */
public class InspectorTest {

	@Test
	void treeOpenAndDrag() throws Exception {
		IProject project = Workspace.project("j-inspector");
		IWorkbenchPage page = WorkbenchUtilities.getActivePage();
		try {
			XFile file = Workspace.write(project, "rules/j.cga", "attr a = 1\n\nLot --> extrude(a)\n");
			ITextEditor editor = (ITextEditor) IDE.openEditor(page, (IFile) XFile.getIResource(file));
			Inspector view = (Inspector) page.showView(Inspector.ID);
			CGAInspector inspector = assertInstanceOf(CGAInspector.class, view.getInspector(), "the view inspects the editor's file");
			// The field is looked up by name at run time, so renaming treeUI breaks this test only
			// when it runs.
			Field tree = CGAInspector.class.getDeclaredField("treeUI");
			tree.setAccessible(true);
			@SuppressWarnings("unchecked")
			TreeViewer viewer = ((Managed<TreeViewer>) tree.get(inspector)).get();

			Object[] top = Arrays.stream(viewer.getTree().getItems()).map(i -> i.getData()).toArray();
			assertEquals(I18N.BUILTINS.value() + ", " + I18N.STYLES.value(), top[0] + ", " + top[1]);
			BaseWorkbenchContentProvider content = (BaseWorkbenchContentProvider) viewer.getContentProvider();
			Style style = (Style) content.getChildren(top[1])[0];
			// Index 1 of the style's children must be Lot; attr a is declared before it in the
			// source.
			Definition lot = (Definition) content.getChildren(style)[1];
			assertEquals("Lot", lot.getName());

			inspector.open(new OpenEvent(viewer, new StructuredSelection(lot)));
			IRegion highlight = editor.getHighlightRange();
			assertEquals(lot.getFullRegion().getStart(), highlight.getOffset());
			assertEquals(lot.getFullRegion().getLength(), highlight.getLength());

			viewer.setSelection(new StructuredSelection(lot), true);
			// DNDEvent is not public, so its no-argument constructor is made accessible and called
			// reflectively to build the event that DragSourceEvent's first constructor receives.
			Constructor<?> dnd = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
			dnd.setAccessible(true);
			Event e = (Event) dnd.newInstance();
			e.widget = viewer.getTree();
			DragSourceEvent event = (DragSourceEvent) DragSourceEvent.class.getConstructors()[0].newInstance(e);
			event.dataType = TextTransfer.getInstance().getSupportedTypes()[0];
			inspector.dragStart(event);
			inspector.dragSetData(event);
			// "attr a = 1\n" is 11 characters, so the dragged text starts at offset 11 with the
			// blank line's newline and runs to the end of Lot's line.
			assertEquals("\nLot --> extrude(a)\n", event.data);
			inspector.dragFinished(event);
		} finally {
			page.closeAllEditors(false);
			project.delete(true, true, null);
		}
	}
}
