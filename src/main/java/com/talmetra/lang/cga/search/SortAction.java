/*
 * Action that, when run, applies to its search result page the fixed sort order number given at
 * construction; getSortOrder exposes that number.
 */
package com.talmetra.lang.cga.search;

import org.eclipse.jface.action.Action;

public class SortAction extends Action {

	private int fSortOrder;
	private CGASearchResultPage fPage;

	public SortAction(String label, CGASearchResultPage page, int sortOrder) {
		super(label);
		fPage= page;
		fSortOrder= sortOrder;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		fPage.setSortOrder(fSortOrder);
	}

	public int getSortOrder() {
		return fSortOrder;
	}
}
