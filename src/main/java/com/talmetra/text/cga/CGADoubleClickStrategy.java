/*
 * On double click, selects the run of CGA identifier characters around the caret, as judged by
 * CGAScanner, with a special rule for dots. doubleClicked stores the viewer in fText before
 * selectWord and selectRange use it.
 */
package com.talmetra.text.cga;

import com.esri.cgapp.CGAScanner;
import com.esri.lang.cga.ast.CGACommon;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextViewer;

/**
 * Double click strategy that selects the CGA identifier around the caret.
 */
public class CGADoubleClickStrategy implements ITextDoubleClickStrategy {

	protected ITextViewer fText;

	public void doubleClicked(final ITextViewer viewer) {

		int pos = viewer.getSelectedRange().x;
		// A negative offset means there is no caret position, so nothing is selected.
		if (pos < 0) {
			return;
		}
		fText = viewer;
		selectWord(pos);
	}

	protected boolean selectWord(int caretPos) {
		
		IDocument doc= fText.getDocument();
		int pos= caretPos;

		try {
			int start = -1;
			int end = -1;

			// A caret at the end of the document starts on the last character.
			start = Math.min(pos, doc.getLength() - 1);
			// The backward scan leaves start one before the word's first character, which may be
			// -1, and selectRange adds the one back.
			while (start >= 0 && CGAScanner.isIdPart(doc.getChar(start)))
				--start;

			end = pos;
			int length= doc.getLength();
			while (end < length) {
				char ch= doc.getChar(end);
				if (CGAScanner.isIdPart(ch)) {
					// special treatment for DOT
					if ((end + 1 < length) && ch == CGACommon.DOT && !CGAScanner.isIdStart(doc.getChar(end + 1)))
						break;
					++end;
				} else {
					break;
				}
			}

			selectRange(start, end);

			return true;

		} catch (BadLocationException x) {
		}

		return false;
	}

	/**
	 * Example: for a word at offsets 4 to 6, start arrives as 3 and end as 7, giving a selection
	 * at 4 of length 3.
	 */
	private void selectRange(int start, int end) {
		++start;
		fText.setSelectedRange(start, end - start);
	}

}
