/*
 * Holds the matches of one CGA search query and serves as its own file and editor match adapter.
 * This lets the search view map matches to files and to open editors. Matches are stored by the
 * inherited result, keyed by element, and both computeContainedMatches overloads read them back
 * with getMatches for a single file. The label and tooltip come from the query, and the image is a
 * plugin icon.
 */
package com.talmetra.lang.cga.search;

import com.talmetra.lang.cga.Activator;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;

public class CGASearchResult extends AbstractTextSearchResult implements IEditorMatchAdapter, IFileMatchAdapter {

	private CGASearchQuery<?> query;
	
	/**
	 * Shared zero-length array returned when an editor's input is not a file, so callers get an
	 * empty array rather than null.
	 */
	private final Match[] EMPTY_MatchA = new Match[0];

	public CGASearchResult( CGASearchQuery<?> query ) {
		this.query = query;
	}

	public ImageDescriptor getImageDescriptor() {
		return ImageRegistry.getPluginImageDescriptor( Activator.ID, "/icons/cga.gif" );
	}

	public String getLabel() {
		return query.getLabel();
	}
	
	public String getTooltip() {
		return getLabel();
	}

	public Match[] computeContainedMatches( AbstractTextSearchResult result, IFile file ) {
		return getMatches( file );
	}

	/**
	 * Only IFile elements map to a file; any other element yields null.
	 */
	public IFile getFile(Object element) {
		if( element instanceof IFile )
			return (IFile) element;
		return null;
	}

	public boolean isShownInEditor( Match match, IEditorPart editor ) {
		IEditorInput input= editor.getEditorInput();
		if( input instanceof IFileEditorInput ) {
			IFileEditorInput fileEditorInput= (IFileEditorInput) input;
			// Matches are keyed by file, so a match belongs to an editor exactly when its element
			// equals that editor's file; editors on non-file inputs never show matches.
			return match.getElement().equals(fileEditorInput.getFile());
		}
		return false;
	}

	public Match[] computeContainedMatches( AbstractTextSearchResult result, IEditorPart editor ) {
		IEditorInput input= editor.getEditorInput();
		if( input instanceof IFileEditorInput ) {
			return getMatches( ((IFileEditorInput)input).getFile() );
		}
		return EMPTY_MatchA;
	}

	public ISearchQuery getQuery() {
		return query;
	}

	/**
	 * Returns the file match adapter.
	 * 
	 * @return this search result
	 */
	public IFileMatchAdapter getFileMatchAdapter() {
		return this;
	}
	
	/**
	 * Returns the editor match adapter.
	 * 
	 * @return this search result
	 */
	public IEditorMatchAdapter getEditorMatchAdapter() {
		return this;
	}
}
