/*
 * Builds and maintains the tree of search results: regions sit under their file, files under their
 * folders and project, and each project sits under the search result object, which acts as the
 * root. The tree is held in childrenMap and filled from the bottom up by climbing getParent from
 * each region. inputChanged rebuilds the whole map from a new CGASearchResult. elementsChanged
 * then patches it one element at a time and pushes each change to the tree viewer with add,
 * refresh or update. getElements returns the root's children, cut to the page's element limit.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.CGARegion;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.corebounce.util.ClassUtilities;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;

public class FileTreeContentProvider implements ITreeContentProvider, ICGASearchContentProvider {

	private AbstractTextSearchResult searchResult;
	private CGASearchResultPage resultUI;
	private AbstractTreeViewer treeUI;
	/**
	 * Maps each parent to the set of its children, with searchResult as the root key; being a set,
	 * a child added twice is kept once. It is null until inputChanged has received a
	 * CGASearchResult, so getChildren cannot be called before that.
	 */
	private Map<Object, Set<Object>> childrenMap;

	FileTreeContentProvider(CGASearchResultPage resultUI, AbstractTreeViewer treeUI) {
		this.resultUI = resultUI;
		this.treeUI = treeUI;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		Object[] children= getChildren(inputElement);
		int elementLimit= getElementLimit();
		// A limit of -1 means no cut; with a limit of 50 and 80 children, the first 50 in the
		// set's iteration order are returned.
		if (elementLimit != -1 && (elementLimit < children.length)) {
			Object[] limitedChildren= new Object[elementLimit];
			System.arraycopy(children, 0, limitedChildren, 0, elementLimit);
			return limitedChildren;
		}
		return children;
	}

	private int getElementLimit() {
		return resultUI.getElementLimit();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof CGASearchResult) {
			initialize((CGASearchResult)newInput);
		}
	}

	/**
	 * Shares its lock with elementsChanged, so a rebuild and an incremental update never
	 * interleave on the map.
	 */
	private synchronized void initialize(AbstractTextSearchResult searchResult) {
		this.searchResult= searchResult;
		// The map is replaced before the null check, so a null result leaves an empty tree rather
		// than stale entries.
		this.childrenMap= new HashMap<Object, Set<Object>>();
		if (searchResult == null)
			return;

		Object[] elements= searchResult.getElements();
		for (int i= 0; i < elements.length; i++) {
			Match[] matches= searchResult.getMatches(elements[i]);
			for (int j= 0; j < matches.length; j++) {
				// Every match is cast to FileMatch, and its region, not the match, is inserted as
				// the leaf of the tree.
				insert(((FileMatch)(matches[j])).getCGARegion(), false);
			}
		}
	}

	/**
	 * Climbs from child to root and adds each link until a parent already holds its child, because
	 * everything above that point already exists. For region R in file F, folder D and project P,
	 * it adds R under F, F under D and D under P, then puts P under the root. If F already held R,
	 * it stops at once and only refreshes F.
	 */
	private void insert(Object child, boolean refreshViewer) {
		Object parent= getParent(child);
		while (parent != null) {
			if (insertChild(parent, child)) {
				if (refreshViewer)
					treeUI.add(parent, child);
				child= parent;
				parent= getParent(child);
			} else {
				if (refreshViewer)
					treeUI.refresh(parent);
				return;
			}
		}
		// Reached only after the climb passes a parentless element, such as a project, which is
		// then attached to the root.
		if (insertChild(searchResult, child)) {
			if (refreshViewer)
				treeUI.add(searchResult, child);
		}
	}

	private boolean insertChild(Object parent, Object child) {
		Set<Object> children= childrenMap.get(parent);
		if (children == null) {
			children= new HashSet<Object>();
			childrenMap.put(parent, children);
		}
		return children.add(child);
	}

	private boolean hasChild(Object parent, Object child) {
		Set<Object> children= childrenMap.get(parent);
		if (children == null) {
			return false;
		} else {
			return children.contains(child);
		}
	}

	/**
	 * Keeps an element that still has children or matches and only refreshes it. Otherwise it
	 * drops the element's entry and its place in the parent's set, then recurses on the parent, so
	 * ancestors left empty are pruned upward. At the top the element leaves the root and the whole
	 * viewer is refreshed.
	 */
	private void remove(Object element, boolean refreshViewer) {
		if (hasChildren(element)) {
			if (refreshViewer)
				treeUI.refresh(element);
		} else if (!hasMatches(element)) {
			childrenMap.remove(element);
			Object parent= getParent(element);
			if (parent != null) {
				removeFromSiblings(element, parent);
				remove(parent, refreshViewer);
			} else {
				removeFromSiblings(element, searchResult);
				if (refreshViewer)
					treeUI.refresh();
			}
		} else {
			if (refreshViewer)
				treeUI.refresh(element);
		}
	}

	/**
	 * Regions are counted through CGARefactoringUtils against the search result; any other element
	 * uses the result's own match count.
	 */
	private boolean hasMatches(Object element) {
		if (element instanceof CGARegion)
			if (CGARefactoringUtils.getNumberOfMatches((CGARegion)element, searchResult) > 0)
				return true;
			else
				return false;
		else if (searchResult.getMatchCount(element) > 0)
			return true;
		else
			return false;
	}

	private void removeFromSiblings(Object element, Object parent) {
		Set<Object> siblings= childrenMap.get(parent);
		if (siblings != null) {
			siblings.remove(element);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// A parent with no entry gets a shared empty array, never null.
		Set<Object> children= childrenMap.get(parentElement);
		if (children == null)
			return ClassUtilities.EMPTY_ObjectA;
		return children.toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	/* (non-Javadoc)
	 * @see com.talmetra.lang.cga.search.ICGASearchContentProvider#elementsChanged(java.lang.Object[])
	 */
	public synchronized void elementsChanged(Object[] updatedElements) {
		// Non-region elements are inserted or pruned by their match count. A region that still has
		// matches and is already under its file only has its label and its file's label updated. A
		// region not yet in the tree is inserted, and one without matches is removed.
		for (int i= 0; i < updatedElements.length; i++) {
			if (!(updatedElements[i] instanceof CGARegion)) {
				if (searchResult.getMatchCount(updatedElements[i]) > 0) {
					insert(updatedElements[i], true);
				} else {
					remove(updatedElements[i], true);
				}
			} else {
				CGARegion e= (CGARegion)updatedElements[i];
				if (CGARefactoringUtils.getNumberOfMatches(e, searchResult) > 0) {
					if (hasChild(e.getIFile(), e)) {
						treeUI.update(new Object[] {e, e.getIFile()}, null);
					} else {
						insert(e, true);
					}
				} else {
					remove(e, true);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.talmetra.lang.cga.search.ICGASearchContentProvider#clear()
	 */
	public void clear() {
		// Rebuilds from the same search result, which discards every incremental change, then
		// redraws the whole tree.
		initialize(searchResult);
		treeUI.refresh();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// Projects are checked before IResource so that the climb in insert ends at the project
		// and does not go on to its parent.
		if (element instanceof IProject) {
			return null;
		}
		if (element instanceof IResource) {
			return ((IResource)element).getParent();
		} else if (element instanceof CGARegion) {
			return ((CGARegion)element).getIFile();
		} else if (element instanceof FileMatch) {
			return ((FileMatch)element).getCGARegion();
		}
		return null;
	}

}
