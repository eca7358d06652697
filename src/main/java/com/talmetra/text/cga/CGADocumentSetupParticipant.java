package com.talmetra.text.cga;

import com.esri.cgapp.CGAPartitionScanner;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;

/**
 * A document participant that installs the CGA partition scanner on a CGA document at setup time.
 */
public class CGADocumentSetupParticipant implements IDocumentSetupParticipant {
	public void setup(final IDocument document) {
		// The scanner is attached to the document itself, so every viewer of it shares the
		// partitioning.
		CGAPartitionScanner.addPartitionScanner(document);
	}
}
