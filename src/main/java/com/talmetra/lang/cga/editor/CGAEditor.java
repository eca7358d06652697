package com.talmetra.lang.cga.editor;

import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGADocumentProvider;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.CGAEditorContributor;
import com.talmetra.text.cga.Config;
import com.talmetra.text.cga.ICGAEditor;

import java.io.IOException;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * The CGA editor of *.cga and *.ceattr files: a text editor on CGADocumentProvider, configured by
 * Config.newSourceViewerConfiguration. Its model is the environment of the last compile of the document's text.
 */
public class CGAEditor extends TextEditor implements ICGAEditor {
	private static final Log log = Activator.getDefault().log;

	private volatile CGAFunctionEnvironment env;

	public CGAEditor() {
		setSourceViewerConfiguration(Config.newSourceViewerConfiguration(this, getPreferenceStore()));
	}

	@Override
	protected void setDocumentProvider(IEditorInput input) {
		setDocumentProvider(CGADocumentProvider.getDefault());
	}

	@Override
	protected void createActions() {
		super.createActions();
		CGAEditorContributor.createActions(this);
	}

	@Override
	public void markAsStateDependentAction(String actionId, boolean mustBeEnabled) {
		super.markAsStateDependentAction(actionId, mustBeEnabled);
	}

	/**
	 * Compiles the document's text through the build state of the file (markers follow) and recolours the text once
	 * the scanner has the new words. A file outside the workspace has no build state and no model.
	 */
	@Override
	public void updateModel() {
		IResource file = EditorUtilities.getResource(getEditorInput());
		if (file instanceof IFile) {
			try {
				env = CGAGlobalBuildState.getDefault().getCGAEnvironment(XFile.get(file), getDocumentProvider().getDocument(getEditorInput()).get());
			} catch (IOException e) {
				log.warning(e);
			}
			// after the build state's CompiledNotifier, which sets the scanner words on the SWT thread
			ExecDomain.SWT.schedule(this::invalidateTextPresentation, Exec.ASYNC);
		}
	}

	/**
	 * A save compiles again, so the CGB follows the saved file.
	 */
	@Override
	protected void editorSaved() {
		super.editorSaved();
		updateModel();
	}

	@Override
	public CGAFunctionEnvironment getCGAEnvironment() {
		if (env == null)
			updateModel();
		return env;
	}

	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return CGAEditorContributor.getAnnotationHover(sourceViewer);
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer) {
		return CGAEditorContributor.getAnnotationHover(sourceViewer);
	}

	@Override
	public void invalidateTextPresentation() {
		if (getSourceViewer() != null)
			getSourceViewer().invalidateTextPresentation();
	}
}
