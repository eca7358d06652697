package com.talmetra.lang.cga.search;

/**
 * Update hooks that let a content provider change its viewer in place.
 */
public interface ICGASearchContentProvider {
	/**
	 * Informs the content provider about changed elements. The content provider should update the view.
	 * @param elements The changed elements.
	 */
	void elementsChanged(Object[] elements);
	/**
	 * Informs the content provider to clear up.
	 */
	void clear();
}
