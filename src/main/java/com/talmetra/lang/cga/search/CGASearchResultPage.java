/*
 * Shows CGA search results in the search view, either as a flat table of files or as a tree whose
 * leaves are CGARegion line entries. Each configure method installs a FileLabelProvider wrapped
 * for decoration, a content provider and a comparator. It also keeps the content provider so
 * elementsChanged and clear can forward to it. In tree layout with an input, match counting and
 * lookup go per region through FileMatch instead of per file. Sort order and element limit are
 * written to the page settings and are also saved to and restored from the memento.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.CGARegion;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.I18N;

import java.util.Collection;
import java.util.Set;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.search.ui.IContextMenuConstants;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonDragAdapter;
import org.eclipse.ui.navigator.INavigatorContentService;
import org.eclipse.ui.navigator.NavigatorContentServiceFactory;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.texteditor.ITextEditor;

public class CGASearchResultPage extends AbstractTextSearchViewPage implements IAdaptable {

	private final static Log log = Activator.getDefault().log;
	
	/**
	 * The same keys are used in the page settings and in the memento, and both values are stored
	 * as integers.
	 */
	private final static String KEY_SORTING= "org.eclipse.search.resultpage.sorting"; //$NON-NLS-1$
	private final static String KEY_LIMIT= "org.eclipse.search.resultpage.limit"; //$NON-NLS-1$
	/**
	 * Fallback cap on shown elements, used when neither settings nor memento supply a valid limit.
	 */
	private final static int DEFAULT_ELEMENT_LIMIT= 1000;
	
	private ICGASearchContentProvider contentProvider;
	
	/**
	 * Holds one of the FileLabelProvider SHOW_ constants. It starts at 0, which matches none of
	 * them, until restoreState or setSortOrder sets it; with 0, FileLabelProvider falls through to
	 * the path - name form.
	 */
	private int currentSortOrder;
	
	/**
	 * Each action carries its order constant; addSortActions checks whichever action's order
	 * equals currentSortOrder.
	 */
	private SortAction sortByNameAction= new SortAction(I18N.NAME.value(), this, FileLabelProvider.SHOW_LABEL_PATH);
	private SortAction sortByPathAction= new SortAction(I18N.PATH.value(), this, FileLabelProvider.SHOW_PATH_LABEL);

	static final String[] SHOW_IN_TARGETS = new String[] { 
		"com.talmetra.ceui.navigator"
	};
	
	private static final IShowInTargetList SHOW_IN_TARGET_LIST= new IShowInTargetList() {
		public String[] getShowInTargetIds() {
			return SHOW_IN_TARGETS;
		}
	};
	/**
	 * Constructor for CGASearchResultPage.
	 */
	public CGASearchResultPage() {
		super();
		// Goes through the override below, so the default limit is also written into the settings.
		setElementLimit(new Integer(DEFAULT_ELEMENT_LIMIT));
	}

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#setElementLimit(java.lang.Integer)
	 */
	public void setElementLimit(Integer elementLimit) {
		super.setElementLimit(elementLimit);
		int limit= elementLimit.intValue();
		// Mirrors the limit into the page settings so restoreState can read it back even when
		// there is no memento.
		getSettings().put(KEY_LIMIT, limit);
	}

	/*
	 * Overridden to change visibility to 'public'.
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#getViewer()
	 */
	public StructuredViewer getViewer() {
		return super.getViewer();
	}
	
	private static void addDragAdapters(StructuredViewer viewer) {
		Transfer[] transfers= new Transfer[] {
			ResourceTransfer.getInstance()};
		// Dragged results carry resources and allow copy or link only, never move.
		int ops= DND.DROP_COPY | DND.DROP_LINK;
		// The content service is bound to the search view id, so the CommonDragAdapter works
		// through that view's navigator content.
		INavigatorContentService contentService= 
			NavigatorContentServiceFactory.INSTANCE.createContentService(
			"org.eclipse.search.ui.views.SearchView", viewer);
		viewer.addDragSupport(ops, transfers, new CommonDragAdapter(
			contentService, viewer));
	}

	/*
	 * @see AbstractTextSearchViewPage#configureTableViewer(TableViewer)
	 */
	protected void configureTableViewer( TableViewer viewer ) {
		viewer.setUseHashlookup(true);
		// Table labels follow the current sort order. The comparator reads text from the same
		// inner provider, so decorations added by the wrapper do not affect ordering.
		FileLabelProvider innerLabelProvider= new FileLabelProvider(this, currentSortOrder);
		viewer.setLabelProvider(new DecoratingFileSearchLabelProvider(innerLabelProvider));
		viewer.setContentProvider(new FileTableContentProvider(this));
		viewer.setComparator(new DecoratorIgnoringViewerSorter(innerLabelProvider));
		// Kept so elementsChanged and clear reach whichever provider is active; the cast requires
		// both content provider classes to implement ICGASearchContentProvider.
		contentProvider= (ICGASearchContentProvider) viewer.getContentProvider();
		addDragAdapters(viewer);
	}

	/*
	 * @see AbstractTextSearchViewPage#configureTreeViewer(TreeViewer)
	 */
	protected void configureTreeViewer(TreeViewer viewer) {
		viewer.setUseHashlookup(true);
		// Tree labels always use SHOW_LABEL, regardless of currentSortOrder.
		FileLabelProvider innerLabelProvider= new FileLabelProvider(this, FileLabelProvider.SHOW_LABEL);
		viewer.setLabelProvider(new DecoratingFileSearchLabelProvider(innerLabelProvider));
		viewer.setContentProvider(new FileTreeContentProvider(this, viewer));
		viewer.setComparator(new DecoratorIgnoringViewerSorter(innerLabelProvider));
		contentProvider= (ICGASearchContentProvider) viewer.getContentProvider();
		addDragAdapters(viewer);
	}

	protected void showMatch( 
				  Match match,
				  int offset,
				  int length,
				  boolean activate ) throws PartInitException {
		
		IFile file= (IFile)match.getElement();
		
		// A negative offset or an empty range leaves nothing to highlight, so no editor is opened
		// or activated.
		if (offset < 0 || length == 0)
			return;
		
		IEditorPart editor= null;
		// Every open text editor on the file gets the highlight; the last one found is the one
		// activated, or only brought to the top when activate is false.
		for( ITextEditor textEditor : (Collection<ITextEditor>)(Collection)EditorUtilities.getEditorsWithInput(file, ITextEditor.class, activate) ) {
			textEditor.setHighlightRange(offset, length, true);
			editor= textEditor;
		}
		// No text editor was open on the file, so one is opened. The highlight and the later
		// activate or bringToTop happen only if the opened part is a text editor.
		if( editor==null ) {
			IWorkbenchPage page = WorkbenchUtilities.getActivePage();
			IEditorPart part= EditorUtilities.openEditor(page, file, activate);
			if( part instanceof ITextEditor ) {
				((ITextEditor)part).setHighlightRange(offset, length, true);
				editor= part;
			}
		}
		if( editor!=null ) {
			IWorkbenchPage page= editor.getSite().getPage();
			if( activate )
				page.activate(editor);
			else
				page.bringToTop(editor);
		}
	}

	protected void handleOpen( OpenEvent event ) {
		if( showLineMatches() ) {
			Object firstElement= ((IStructuredSelection)event.getSelection()).getFirstElement();
			if( firstElement instanceof IFile ) {
				IFile file= (IFile)firstElement;
				// In tree layout a file node carries no displayed matches, because
				// getDisplayedMatchCount returns 0 for anything but a CGARegion. Opening it
				// therefore just opens its editor, and an open failure is logged rather than
				// thrown.
				if( getDisplayedMatchCount(file) == 0) {
					try {
						IWorkbenchPage page = WorkbenchUtilities.getActivePage();
						EditorUtilities.openEditor(page, file, true);
					} catch( PartInitException e ) {
						log.warning(e);
					}
					return;
				}
			}
		}
		// Region nodes, table rows and files with displayed matches use the inherited handling.
		super.handleOpen(event);
	}

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#fillContextMenu(org.eclipse.jface.action.IMenuManager)
	 */
	protected void fillContextMenu(IMenuManager mgr) {
		super.fillContextMenu(mgr);
		addSortActions(mgr);
	}

	private void addSortActions( IMenuManager mgr ) {
		// Sort choices apply only to the flat table, so tree layout gets no sort submenu.
		if( getLayout() != FLAG_LAYOUT_FLAT) {
			return;
		}
		MenuManager sortMenu= new MenuManager(I18N.SORT_BY.value());
		sortMenu.add(sortByNameAction);
		sortMenu.add(sortByPathAction);
		
		sortByNameAction.setChecked(currentSortOrder == sortByNameAction.getSortOrder());
		sortByPathAction.setChecked(currentSortOrder == sortByPathAction.getSortOrder());
		
		mgr.appendToGroup(IContextMenuConstants.GROUP_VIEWER_SETUP, sortMenu);
	}
	
	public void init(IPageSite site) {
		super.init(site);
		IActionBars actionBars = site.getActionBars();
		IMenuManager menuManager = actionBars.getMenuManager();
		// Adds the preferences action to the view menu once, when the page is set up.
		menuManager.appendToGroup(IContextMenuConstants.GROUP_PROPERTIES,
				new OpenSearchPreferencesAction());
	}

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#elementsChanged(java.lang.Object[])
	 */
	protected void elementsChanged(Object[] objects) {
		if( contentProvider!=null ) {
			contentProvider.elementsChanged(objects);
		}
	}

	/*
	 * @see org.eclipse.search.ui.text.AbstractTextSearchViewPage#clear()
	 */
	protected void clear() {
		if( contentProvider!=null ) {
			contentProvider.clear();
		}
	}

	public void setSortOrder(int order) {
		currentSortOrder= order;
		// Updates the live label provider in place. This requires the viewer's label provider to
		// be the decorating wrapper set in configureTableViewer, with a FileLabelProvider as its
		// styled provider.
		DecoratingFileSearchLabelProvider lp= (DecoratingFileSearchLabelProvider)getViewer().getLabelProvider();
		((FileLabelProvider)lp.getStyledStringProvider()).setOrder(order);
		getViewer().refresh();
		// Persisted so restoreState can recover the choice even without a memento.
		getSettings().put(KEY_SORTING, currentSortOrder);
	}
	
	/**
	 * Memento values override settings, and settings override defaults. For example, a settings
	 * limit of 500 and a memento limit of 200 give 200; with neither, the limit is 1000 and the
	 * sort order is name - path.
	 */
	public void restoreState(IMemento memento) {
		super.restoreState(memento);
		
		try {
			// getInt throws NumberFormatException when the key is absent or not a number, which
			// selects the name - path order.
			currentSortOrder= getSettings().getInt(KEY_SORTING);
		} catch (NumberFormatException e) {
			currentSortOrder= sortByNameAction.getSortOrder();
		}
		
		int limit= DEFAULT_ELEMENT_LIMIT;
		try {
			limit= getSettings().getInt(KEY_LIMIT);
		} catch (NumberFormatException e) {
		}
		
		if (memento != null) {
			Integer sortingValue= memento.getInteger(KEY_SORTING);
			if (sortingValue != null)
				currentSortOrder= sortingValue.intValue();

			Integer elementLimit= memento.getInteger(KEY_LIMIT);
			if (elementLimit != null) {
				limit= elementLimit.intValue();
			}
		}
		
		// Also writes the resolved limit back to the settings through the override.
		setElementLimit(limit);
	}
	
	public void saveState(IMemento memento) {
		super.saveState(memento);
		memento.putInteger(KEY_SORTING, currentSortOrder);
		Integer elementLimit= getElementLimit();
		memento.putInteger(KEY_LIMIT, elementLimit.intValue());
	}

	/*
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	public <T> T getAdapter(Class<T> c) {
		// Only the Show In target list is adapted; every other type gives null.
		if( IShowInTargetList.class.equals(c) ) {
			return (T)SHOW_IN_TARGET_LIST;
		}
		return null;
	}
	
	public String getLabel() {

		String label= super.getLabel();
		StructuredViewer viewer= getViewer();

		if( viewer instanceof TableViewer ) {
			TableViewer tableViewer= (TableViewer)viewer;
			AbstractTextSearchResult result= getInput();
			if( result != null ) {
				IStructuredContentProvider cp= (IStructuredContentProvider) tableViewer.getContentProvider();
				// Counts the rows the content provider actually yields, which can be fewer than
				// the input holds. For example, 1500 matching files under a limit of 1000 make the
				// label report 1000 of 1500 files.
				int itemCount = cp.getElements(getInput()).length;
				if( showLineMatches() ) {
					int matchCount = getInput().getMatchCount();
					if( itemCount < matchCount ) {
						return I18N.label_SHOWING_itemCount_OF_matchCount_MATCHES.value(label, itemCount, matchCount);
					}
				}
				else {
					int fileCount = getInput().getElements().length;
					if( itemCount < fileCount ) {
						return I18N.label_SHOWING_itemCount_OF_fileCount_FILES.value(label, itemCount, fileCount);
					}
				}
			}
		}
		// If the counts are equal, or the viewer is not a table, the plain inherited label is
		// returned.
		return label;
	}
	
	@Override
	public int getDisplayedMatchCount(Object element) {
		// In tree mode only region nodes carry matches. A region's count is the number of
		// FileMatches tied to that same region object.
		if( showLineMatches() ) {
			if( element instanceof CGARegion )
				return FileMatch.getNumberOfMatches( ((CGARegion)element), getInput() );
			return 0;
		}
		else {
			return super.getDisplayedMatchCount(element);
		}
	}

	@Override
	public Match[] getDisplayedMatches(Object element) {
		if( showLineMatches() ) {
			if( element instanceof CGARegion )
				return FileMatch.getMatches( ((CGARegion)element), getInput() );
			return new Match[0];
		}
		else {
			return super.getDisplayedMatches(element);
		}
	}

	@Override
	protected void evaluateChangedElements(Match[] matches, Set changedElements) {
		// Tree mode refreshes the region nodes of changed matches instead of their files; the cast
		// requires every match to be a FileMatch.
		if( showLineMatches() ) {
			for( int i = 0; i < matches.length; i++ ) {
				changedElements.add( ((FileMatch)matches[i]).getCGARegion() );
			}
		}
		else {
			super.evaluateChangedElements(matches, changedElements);
		}
	}

	/**
	 * True only for tree layout while an input is present.
	 */
	private boolean showLineMatches() {
		AbstractTextSearchResult input= getInput();
		if( getLayout()==FLAG_LAYOUT_TREE && input!=null ) {
			return true;
		}
		return false;
	}

	/**
	 * Viewer sorter that always puts folders before files, ignoring the label decorator contributions.
	 */
	public static class DecoratorIgnoringViewerSorter extends ViewerComparator {
		
		private final ILabelProvider fLabelProvider;

		public DecoratorIgnoringViewerSorter(ILabelProvider labelProvider) {
			fLabelProvider= labelProvider;
		}

		/**
		 * Containers rank 1 and everything else ranks 2, so folders sort before files and regions.
		 */
		public int category(Object element) {
			if (element instanceof IContainer) {
				return 1;
			}
			return 2;
		}

	    public int compare(Viewer viewer, Object e1, Object e2) {
	        int cat1 = category(e1);
	        int cat2 = category(e2);
	        if( cat1 != cat2 )
	        	return cat1 - cat2;
	        // Two regions are ordered by start offset, which keeps line entries in source order.
	        // For example, starts 40 and 12 give 28, so the region at 12 comes first. Mixed pairs
	        // fall through to comparing names.
	        if( e1 instanceof CGARegion ) {
	        	if( e2 instanceof CGARegion ) {
	        		CGARegion cgar1= (CGARegion)e1;
	        		CGARegion cgar2= (CGARegion)e2;
	        		return cgar1.getStart() - cgar2.getStart();
	        	}
	        }
	        // Names come from the undecorated inner provider, and null names become empty strings
	        // before the collator comparison.
	        String name1= fLabelProvider.getText(e1);
	        String name2= fLabelProvider.getText(e2);
	        if (name1 == null) {
	            name1 = "";  //$NON-NLS-1$
	        }
	        if (name2 == null) {
	            name2 = "";  //$NON-NLS-1$
	        }
	        return getComparator().compare(name1, name2);
	    }

	}
}
