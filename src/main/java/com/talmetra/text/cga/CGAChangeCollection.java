/*
 * Gathers text edits for one refactoring, holding one TextChange per file, and combines them into
 * a single named CompositeChange. Each replace, delete or add call finds or creates that file's
 * change through getEdit, whose root is a MultiTextEdit, and adds a child edit built by
 * CGARefactoringUtils. Replace and delete edits lying inside an existing edit are dropped, and
 * those enclosing existing edits replace them. apply performs the composite and can then ask the
 * active CGA editor to update its model.
 */
package com.talmetra.text.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.ICGANode;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.I18N;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.DocumentChange;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorPart;

public class CGAChangeCollection {

	private static final Log log = Activator.getDefault().log;

	/**
	 * Insertion order is kept, so the composite lists file changes in the order the files were
	 * first touched.
	 */
	private Map<XFile, TextChange> changes = new LinkedHashMap<XFile, TextChange>();
	private String name;
	/**
	 * True edits workspace files through TextFileChange; false edits the build state's in-memory
	 * document through DocumentChange.
	 */
	private boolean changeFile;

	public CGAChangeCollection(String name, boolean changeFile) {
		this.name = name;
		this.changeFile = changeFile;
	}

	public CompositeChange getChanges() {
		return new CompositeChange(name, changes.values().toArray(new Change[changes.size()]));
	}

	/**
	 * Replacing node with context for text within newContext.
	 */
	public void replace(final ICGANode node, final Context context, final String text, final Context newContext) {
		addOrMergeChild(getEdit(I18N.REPLACING_node_WITH_newText.value(node, text), node),
				CGARefactoringUtils.replace(node, context, text, newContext));
	}

	public void replaceFull(final ICGANode node, final Context context, final String text, final Context newContext) {
		addOrMergeChild(getEdit(I18N.REPLACING_node_WITH_newText.value(node, text), node),
				CGARefactoringUtils.replaceFull(node, context, text, newContext));
	}

	public void replaceFull(final XFile file, final ICGANode node, final Context context, final String text, final Context newContext) {
		addOrMergeChild(getEdit(I18N.REPLACING_node_WITH_newText.value(node, text), file),
				CGARefactoringUtils.replaceFull(node, context, text, newContext));
	}

	public void delete(final ICGANode node) {
		addOrMergeChild(getEdit(I18N.DELETING_node.value(node), node),
				CGARefactoringUtils.delete(node));
	}

	public void deleteFull(final ICGANode node) {
		addOrMergeChild(getEdit(I18N.DELETING_node.value(node), node),
				CGARefactoringUtils.deleteFull(node));
	}

	public void add(final CGAFunctionEnvironment environment, final int offset, final Context context, final String text, final Context newContext) {
		add(environment.getCompilationUnit().getReferringFile(), offset, context, text, newContext);
	}

	/**
	 * Unlike replace and delete, inserts skip the containment check, so two inserts at the same
	 * offset both remain.
	 */
	public void add(final XFile file, final int offset, final Context context, final String text, final Context newContext) {
		getEdit(I18N.ADDING_newText.value(text), file).addChild(
				CGARefactoringUtils.insert(
						CGAGlobalBuildState.getDefault().getBuildState(file).getDocument(),
						offset,
						context,
						text,
						newContext));
	}

	/**
	 * Example: if an existing edit covers 10 to 20, a new one covering 12 to 15 is skipped, while
	 * a new one covering 5 to 25 removes it and is added. Partly overlapping regions are both
	 * passed to addChild, which rejects overlapping siblings.
	 */
	private static void addOrMergeChild(final TextEdit edit, final TextEdit child) {
		for (TextEdit existing : edit.getChildren()) {
			if (contains(existing.getRegion(), child.getRegion())) {
				return;
			} else if (contains(child.getRegion(), existing.getRegion())) {
				edit.removeChild(existing);
			}
		}
		edit.addChild(child);
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}

	/**
	 * Both ends are compared inclusively, so an edit on exactly the same region counts as
	 * contained, and the first such edit is the one kept.
	 */
	private static boolean contains(final IRegion container, final IRegion contained) {
		if (contained.getOffset() >= container.getOffset() && end(contained) <= end(container)) {
			return true;
		}
		return false;
	}

	private static int end(final IRegion region) {
		return region.getOffset() + region.getLength();
	}

	public TextEdit getEdit(final String title, final ICGANode node) {
		// Edits go to the file the node is defined in; if there is none, they go to the referring
		// file of the node's compilation unit.
		final XFile definingFile = node.getReferringCGAFile().getDefiningFile();
		return definingFile == null ? getEdit(title, node.getCGAEnvironment()) : getEdit(title, definingFile);
	}

	public TextEdit getEdit(final String title, final CGAFunctionEnvironment environment) {
		return getEdit(title, environment.getCompilationUnit().getReferringFile());
	}

	/**
	 * Creates a file's change on first use; the title from that first call names the whole file
	 * change, and later titles are ignored.
	 */
	private TextEdit getEdit(final String title, final XFile file) {
		TextChange change = changes.get(file);
		if (change == null) {
			if (changeFile) {
				change = new TextFileChange(title, (IFile) XFile.getIResource(file));
			} else {
				change = new DocumentChange(title, CGAGlobalBuildState.getDefault().getBuildState(file).getDocument());
			}
			change.setEdit(new MultiTextEdit());
			changes.put(file, change);
		}
		return change.getEdit();
	}

	/**
	 * A null monitor is replaced by a NullProgressMonitor. With no changes, the monitor is only
	 * marked done. Any Throwable, including one from perform, is logged as a warning and not
	 * rethrown, so the caller is not told of a failure. The model update goes to whichever editor
	 * is active, and only if it is a CGA editor.
	 */
	public void apply(final IProgressMonitor monitor, final boolean updateModel) {
		try {
			IProgressMonitor m = monitor != null ? monitor : new NullProgressMonitor();
			if (!changes.isEmpty()) {
				getChanges().perform(m);

				IEditorPart currentEditor = WorkbenchUtilities.getActiveEditor();
				// after performing change update semantic model
				if (currentEditor instanceof ICGAEditor && updateModel) {
					((ICGAEditor) currentEditor).updateModel();
				}
			} else {
				m.done();
			}

		} catch (Throwable t) {
			log.warning(t);
		}
	}
}
