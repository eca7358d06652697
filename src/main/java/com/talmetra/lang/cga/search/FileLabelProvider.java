/*
 * Builds labels and icons for search result elements. A CGARegion shows its line number and source
 * line with the match highlighted. A resource shows its name in the form set by the order, plus a
 * match count. Resource images, label property checks, listeners and disposal are delegated to a
 * WorkbenchLabelProvider. getText returns the plain string of getStyledText, and the result page's
 * sorter compares these strings.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.CGARegion;
import com.talmetra.lang.cga.Activator;

import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class FileLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	/**
	 * Order values: 1 is name only, 2 is name - path, and 3, like any other value, is path - name.
	 */
	public static final int SHOW_LABEL= 1;
	public static final int SHOW_LABEL_PATH= 2;
	public static final int SHOW_PATH_LABEL= 3;
	private static final String fgSeparatorFormat = "{0} - {1}";

	private final WorkbenchLabelProvider labelProvider= new WorkbenchLabelProvider();
	
	private final AbstractTextSearchViewPage resultUI;
	private final Image matchImage;
	
	/**
	 * Mutable, so setSortOrder can change the labels without replacing the provider.
	 */
	private int order;
	
	public FileLabelProvider(AbstractTextSearchViewPage resultUI, int order) {
		this.order= order;
		this.resultUI= resultUI;
		matchImage = ImageRegistry.getPluginImage( Activator.ID, "/icons/line_match.gif" );
	}
	
	public void setOrder(int order) {
		this.order= order;
	}
	
	public int getOrder() {
		return order;
	}
		
	public String getText(Object element) {
		return getStyledText(element).getString();
	}
	
	public StyledString getStyledText(Object element) {
		if( element instanceof CGARegion ) {
			return getCGARegionLabel((CGARegion)element);
		}
		if (!(element instanceof IResource)) {
			return new StyledString();
		}

		IResource resource= (IResource) element;
		// Resources deleted since the search get a fixed placeholder and no match count.
		if (!resource.exists()) {
			return new StyledString("<removed resource>");
		}
		String resourceName = BasicElementLabels.getResourceName(resource);
		if (order == SHOW_LABEL) { // show label
			return getColoredLabelWithCounts(resource, new StyledString(resourceName));
		}
		IContainer parent= resource.getParent();
		// The parent path is only needed for the two path forms, so the SHOW_LABEL case returns
		// before this point.
		String pathLabel = BasicElementLabels.getPathLabel(parent.getFullPath(), false);
		if (order == SHOW_LABEL_PATH) { //  "name - path" (default)
			StyledString result= new StyledString(resourceName);
			// For example, a.cga in folder /p/rules gives "a.cga - /p/rules"; styleDecoratedString
			// then applies the qualifier style to the appended " - /p/rules" part of result.
			String decorated = TextUtilities.format(fgSeparatorFormat, new Object[] { result.getString(), pathLabel });
			StyledCellLabelProvider.styleDecoratedString(decorated, StyledString.QUALIFIER_STYLER , result);
			return getColoredLabelWithCounts(resource, result);
		}
		// show path - name
		return getColoredLabelWithCounts(resource, new StyledString(TextUtilities.format(fgSeparatorFormat, new Object[] { pathLabel, resourceName })));
	}

	private StyledString getCGARegionLabel( CGARegion cgar ) {
		String src= cgar.getBuildState().getCGASourceCode();
		StyledString result= new StyledString(Integer.toString(cgar.getLineZeroBased()+1)+":", StyledString.QUALIFIER_STYLER);
		int lineEnd = cgar.getLineEnd();
		int highlightEnd = Math.min(lineEnd,cgar.getEnd());
		result.append(src.substring(cgar.getLineStart(), cgar.getStart()));
		result.append(src.substring(cgar.getStart(), highlightEnd), DecoratingFileSearchLabelProvider.HIGHLIGHT_STYLE);
		result.append(src.substring(highlightEnd, lineEnd));
		return result;
	}
	
	private StyledString getColoredLabelWithCounts(Object element, StyledString coloredName) {
		AbstractTextSearchResult input= resultUI.getInput();
		if (input == null)
			return coloredName;

		int matchCount= input.getMatchCount(element);
		// A count is added only for two or more matches, for example " (3 matches)" in counter
		// style; with no input there is no count.
		if (matchCount <= 1) {
			return coloredName;
		}
		String decorated= TextUtilities.format("({0} matches)", new Object[] { matchCount });
		coloredName.append(' ').append(decorated, StyledString.COUNTER_STYLER);
		return coloredName;
	}



	/**
	 * All regions share the match icon, and elements that are not resources get no image.
	 */
	public Image getImage(Object element) {
		if( element instanceof CGARegion ) {
			return matchImage;
		}
		if (!(element instanceof IResource)) {
			return null;
		}
		return labelProvider.getImage(element);
	}
	
	/*
	 * @see org.eclipse.jface.viewers.ILabelProvider#dispose()
	 */
	public void dispose() {
		super.dispose();
		labelProvider.dispose();
	}
	
	/*
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		return labelProvider.isLabelProperty(element, property);
	}

	/*
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
		super.removeListener(listener);
		labelProvider.removeListener(listener);
	}
	
	/*
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
		super.addListener(listener);
		labelProvider.addListener(listener);
	}
}
