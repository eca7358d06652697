/*
 * Wraps one search of a given kind over a node for the search framework: run clears the query's
 * single result, delegates to CGASearch, then replaces the label with a count-based summary.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.ast.IReferent;
import com.talmetra.lang.cga.I18N;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.search.ui.ISearchQuery;

public class CGASearchQuery<T> implements ISearchQuery {

	public enum Search {
		/**
		 * Each kind's label is resolved from I18N once, when the enum is initialized.
		 */
		REFERENCES(I18N.SEARCHING_REFERENCES_OF.value()), DECLARATIONS(I18N.SEARCHING_DECLARATIONS_OF.value()), UNUSED_DECLARATIONS(I18N.SEARCHING_UNUSED_DECLARATIONS.value());
		private String label;

		private Search(String label) {
			this.label = label;
		}

		public String toString() {
			return label;
		}
	};

	private T node;
	private Search search;
	private String label;

	/**
	 * One result object per query, reused across reruns.
	 */
	private CGASearchResult result = new CGASearchResult(this);

	public CGASearchQuery(Search search, T node) {
		this.search = search;
		this.node = node;
		this.label = search.toString();
		// Only IReferent nodes are appended to the label, in the form "<label> 'node'...".
		if (node instanceof IReferent) {
			this.label += " '" + node.toString() + "'...";
		}
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public CGASearchResult getSearchResult() {
		return result;
	}

	@Override
	public IStatus run(IProgressMonitor monitor)
			throws OperationCanceledException {
		CGASearchResult result = getSearchResult();
		// Clearing the result first keeps reruns from accumulating matches.
		result.removeAll();

		IStatus status = CGASearch.getDefault().search(search, node, result, monitor);

		/* Re-set label to show actual results. */
		int n = result.getMatchCount();
		// The unused-declarations kind gets its own summary; the others pick the singular word
		// when n is 1 and the plural otherwise.
		if (search == Search.UNUSED_DECLARATIONS) {
			label = I18N.FOUND_UNUSED_DECLARATIONS.value(n);
		} else {
			label = I18N.FOUND_count_count_1_OCCURENCE_OCCURENCES_OF_node.value(n, n == 1 ? I18N._OCCURENCE.value() : I18N._OCCURENCES.value(), node);
		}

		return status;
	}
}
