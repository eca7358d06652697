package com.talmetra.lang.cga;

import org.eclipse.ui.editors.text.TextFileDocumentProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * CGA specific File Document Provider for CGA Editor Plugin
 */
public class CGADocumentProvider extends TextFileDocumentProvider {
	// singleton instance
	private static CGADocumentProvider theDocProvider = null;

	public CGADocumentProvider() {
		super();
		// Every construction replaces the shared instance, so the most recently created provider
		// is the one getDefault returns.
		setDocumentProvider(this);
	}

	/**
	 * Sets the shared document provider.
	 * 
	 * @param docProvider
	 *            the provider to use as the shared instance.
	 */
	private static void setDocumentProvider(CGADocumentProvider docProvider) {
		theDocProvider = docProvider;
	}

	/**
	 * Returns the shared document provider, creating it on first use.
	 */
	public static IDocumentProvider getDefault() {
		if (theDocProvider == null) {
			setDocumentProvider(new CGADocumentProvider());
		}
		return theDocProvider;
	}

	/**
	 * If last use of file info then reset the document
	 */
	@Override
	public void disconnect(Object element) {
		FileInfo fileInfo = getFileInfo(element);
		try {
			// The document is reset only when this is the last connection. Any failure, including
			// a null file info, is ignored so that super.disconnect always runs.
			if (fileInfo.fCount == 1) {
				resetDocument(element);
			}
		} catch (Throwable e) {
		}
		super.disconnect(element);
	}

}
