/*
 * Shows a CGA environment as a single-selection tree in an inspector pane, lets the user drag
 * selected nodes out as text, and highlights the source of opened nodes. createPartControl builds
 * the viewer only when there is input. prepareViewer installs workbench content and label
 * providers, sets the input expanded to two levels, and adds drag support at most once per
 * listener. The drag callbacks share the selection through LocalSelectionTransfer: dragStart
 * stores it, dragSetData turns it into text, and dragFinished clears it. Open events go to the
 * static open, which merges the regions of the selected items and highlights them in an editor.
 */
package com.talmetra.lang.cga.inspectors;

import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.ICGAEditor;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class CGAInspector extends AbstractInspector<CGAEnvironment> implements
		DragSourceListener, IOpenListener {

	private final static Log log = Activator.getDefault().log;

	/**
	 * Content types reported by getSupportedContentTypes; the same array instance is returned on
	 * every call.
	 */
	private static String[] SUPPORTED_TYPES = { "text/x-cga" }; //$NON-NLS-1$
	/**
	 * Records which drag listeners already have drag support installed, so repeated prepareViewer
	 * calls with the same listener add no second drag source; weak keys let unused listeners be
	 * collected.
	 */
	private static Map<DragSourceListener, Object> LISTENER_TABLE = new WeakHashMap<DragSourceListener, Object>();

	/**
	 * Holds the tree viewer; it stays empty until createPartControl receives non-null input, and
	 * isDisposed, setFocus and the drag callbacks all read it.
	 */
	private Managed<TreeViewer> treeUI = new Managed<TreeViewer>();

	@Override
	public void createPartControl(Inspector inspector, Composite parent,
			InspectorInput<CGAEnvironment> input) {
		// Unwraps the inspector input and delegates, passing SWTUtilities.BLACK as the background.
		createPartControl(inspector, parent, input.getObject(),
				SWTUtilities.BLACK);
	}

	protected void createPartControl(Inspector inspector, Composite parent,
			CGAEnvironment input, Color background) {
		// With null input no viewer is created and treeUI stays empty.
		if (input != null) {
			treeUI.set(new TreeViewer(parent, SWT.SINGLE));
			treeUI.get().getTree().setLayoutData(fillBoth(1));
			// Passes this inspector as the drag listener, so the instance drag callbacks forward
			// to the static helpers together with this viewer.
			prepareViewer(treeUI.get(), this, input);
			// Open events arrive at open(OpenEvent), which handles them without an editor.
			treeUI.addOpenListener(this);
		}
	}

	public void disposeInspectorAdapter() {
		treeUI.disposeManaged();
	}

	public boolean isDisposed() {
		return treeUI.isDisposed();
	}

	public void setFocus() {
		// Guards against focus requests after the managed viewer has been disposed.
		if (!isDisposed()) {
			treeUI.get().getTree().setFocus();
		}
	}

	@Override
	public String[] getSupportedContentTypes() {
		return SUPPORTED_TYPES;
	}

	@Override
	public CGAEnvironment loadFrom(File file) throws IOException {
		// The environment comes from the global build state for the file; nothing is parsed here.
		return CGAGlobalBuildState.getDefault().getCGAEnvironment(
				XFile.get(file));
	}

	public static void prepareViewer(TreeViewer treeViewer,
			DragSourceListener dragSourceListener, ICGAEnvironment input) {
		// Providers are replaced only when they are not already of the workbench kind, so a viewer
		// prepared earlier keeps its providers.
		if (!(treeViewer.getContentProvider() instanceof BaseWorkbenchContentProvider)) {
			treeViewer.setContentProvider(new BaseWorkbenchContentProvider());
		}
		if (!(treeViewer.getLabelProvider() instanceof WorkbenchLabelProvider)) {
			treeViewer.setLabelProvider(new WorkbenchLabelProvider());
		}
		Control control = treeViewer.getControl();
		// The input update is skipped when the control is missing or disposed, but the drag
		// registration below still runs.
		if (control != null && !control.isDisposed()) {
			try {
				// Redraw is off during setInput and expansion so the tree repaints once; the
				// finally block restores it even if setting the input throws.
				control.setRedraw(false);
				treeViewer.setInput(input);
				treeViewer.expandToLevel(2);
			} finally {
				control.setRedraw(true);
			}
		}
		// put returns null only the first time this listener is recorded, so copy, move and link
		// drag support with plain-text transfer is added once per listener.
		if (LISTENER_TABLE.put(dragSourceListener, CGAInspector.class) == null) {
			treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK,
					new Transfer[] { TextTransfer.getInstance() },
					dragSourceListener);
		}
	}

	/**
	 * Highlights the combined source span of the selected regions and definitions. An empty
	 * selection with an editor clears the highlight instead. Any exception resets the editor's
	 * highlight and is logged as a warning.
	 */
	public static void open(ICGAEditor cgaEditor, OpenEvent event) {
		try {
			ISelection selection = event.getSelection();
			// With a null editor an empty selection takes the else branch, finds no regions and
			// opens nothing.
			if (cgaEditor != null && selection.isEmpty()) {
				cgaEditor.resetHighlightRange();
			} else {
				/* Compute file and start/end */
				int start = Integer.MAX_VALUE;
				int end = Integer.MIN_VALUE;
				XFile file = null;
				for (Object o : SelectionUtilities.elements(selection)) {
					if (o instanceof IRegionXFile) {
						IRegionXFile r = (IRegionXFile) o;
						start = Math.min(start, r.getStart());
						end = Math.max(end, RegionUtilities.end(r));
						// The file comes from the last matching element, yet offsets from every
						// element are merged. Example: regions starting at 10 and 40 with ends 20
						// and 55 give start 10, end 55, highlight length 45.
						file = r.getFile();
					} else if (o instanceof Definition) {
						IRegionXFile r = ((Definition) o).getFullRegion();
						start = Math.min(start, r.getStart());
						end = Math.max(end, RegionUtilities.end(r));
						file = r.getFile();
					}
				}
				/* Open file and highlight region */
				if (start != Integer.MAX_VALUE && end != Integer.MIN_VALUE
						&& file != null) {
					// When the file is the one the given editor shows, the highlight is set there;
					// otherwise the file is opened in the active page and highlighted only if that
					// editor is a text editor.
					if (cgaEditor != null && file.equals(XFile.get(EditorUtilities
							.getResource(cgaEditor.getEditorInput())))) {
						cgaEditor.setHighlightRange(start, end - start, true);
					} else {
						IEditorPart editor = EditorUtilities.openEditor(
								WorkbenchUtilities.getActivePage(),
								(IFile) XFile.getIResource(file), true);
						if (editor instanceof ITextEditor) {
							((ITextEditor) editor).setHighlightRange(start, end
									- start, true);
						}
					}
				}
			}
		} catch (Exception e) {
			// Clears any highlight the editor had before the failure.
			if (cgaEditor != null) {
				cgaEditor.resetHighlightRange();
			}
			log.warning(e);
		}
	}

	public void dragFinished(DragSourceEvent event) {
		// Forwards to the static helper with this inspector's viewer; the other two callbacks
		// below do the same.
		dragFinished(treeUI.get(), event);
	}

	public void dragSetData(DragSourceEvent event) {
		dragSetData(treeUI.get(), event);
	}

	public void dragStart(DragSourceEvent event) {
		dragStart(treeUI.get(), event);
	}

	public static void dragStart(StructuredViewer viewer, DragSourceEvent event) {
		ISelection selection = viewer.getSelection();
		// Stores the selection in LocalSelectionTransfer so dragSetData can read it and workbench
		// drop targets can receive it.
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		// event.time is a signed int; masking with 0xFFFFFFFFL reads it as unsigned, so -1 becomes
		// 4294967295 rather than a negative long.
		LocalSelectionTransfer.getTransfer().setSelectionSetTime(
				event.time & 0xFFFFFFFFL);
		// The drag is cancelled when nothing is selected.
		event.doit = !selection.isEmpty();
		event.image = null;
	}

	public static void dragSetData(StructuredViewer viewer, DragSourceEvent event) {
		// Data is filled only for text-transfer requests; other data types leave event.data unset.
		if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
			StringBuilder sb = new StringBuilder();

			/* Copy text */
			for (Object o : SelectionUtilities.elements(LocalSelectionTransfer
					.getTransfer().getSelection())) {
				// Elements that are not CGANode are skipped.
				if (o instanceof CGANode) {
					CGANode cgaNode = (CGANode) o;
					// Definitions and definition instances are wrapped in newlines so that each
					// starts on its own line; other nodes are joined directly. Example:
					// definitions A then B yield "\nA\n\nB\n".
					if (cgaNode instanceof Definition || cgaNode instanceof DefinitionInstance) {
						sb.append('\n').append(cgaNode.getFullText())
								.append('\n');
					} else {
						sb.append(cgaNode.getFullText());
					}
				}
			}

			event.data = sb.toString();
		}
	}

	public static void dragFinished(StructuredViewer viewer, DragSourceEvent event) {
		// Clears the shared selection and its time, so the stored selection does not outlive the
		// drag.
		LocalSelectionTransfer.getTransfer().setSelection(null);
		LocalSelectionTransfer.getTransfer().setSelectionSetTime(0L);
	}

	public void open(OpenEvent event) {
		// Without an editor, an open either opens the selected file and highlights the region or
		// does nothing.
		open(null, event);
	}
}
