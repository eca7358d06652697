/*
 * Reconciling strategy that ignores which region changed and asks the editor to update its model
 * on every reconcile, document set and initial reconcile. Any failure is logged as a warning
 * instead of reaching the reconciler.
 */
package com.talmetra.text.cga;

import com.talmetra.lang.cga.Activator;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

public class CGAReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
	
	private static final Log log = Activator.getDefault().log;
	
	private ICGAEditor editor;

	public CGAReconcilingStrategy(ICGAEditor editor) {
		this.editor = editor;
	}
	
	/**
	 * Catches every Throwable, including errors, and logs it.
	 */
	private void reconcile() {
		try {
			editor.updateModel();
		} catch (Throwable t) {
			log.warning(t);
		}
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension#setProgressMonitor(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void setProgressMonitor(final IProgressMonitor monitor) {
		// currently ignore this
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.reconciler.DirtyRegion, org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(final DirtyRegion dirtyRegion, final IRegion subRegion) {
		// The dirty region and sub-region are ignored; the whole model is updated each time.
		reconcile();
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#reconcile(org.eclipse.jface.text.IRegion)
	 */
	public void reconcile(final IRegion partition) {
		reconcile();
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategy#setDocument(org.eclipse.jface.text.IDocument)
	 */
	public void setDocument(final IDocument document) {
		// Setting a document also updates the model, so it is built as soon as the document is
		// installed.
		reconcile();
	}

	/*
	 * @see org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension#initialReconcile()
	 */
	public void initialReconcile() {
		reconcile();
	}
}
