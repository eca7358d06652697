/*
 * Editor action contributor that registers a content-assist action on CGA text editors and
 * supplies one shared hover that shows marker messages. The hover reads MarkerAnnotation markers
 * from the viewer's annotation model. The ruler form matches markers by line, the text form by a
 * character range that contains the hovered offset. Messages from several matching markers are
 * joined with newlines.
 */
package com.talmetra.text.cga;

import com.talmetra.lang.cga.Activator;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.BasicTextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.TextOperationAction;

/**
 * CGA editor contributor
 */
public class CGAEditorContributor extends BasicTextEditorActionContributor {

	public static final String CONTENT_ASSIST = "ContentAssist";
	/**
	 * Key prefix for the resource bundle lookups done by TextOperationAction, such as the label
	 * and tooltip.
	 */
	public static final String CONTENT_ASSIST_PROPOSAL = CONTENT_ASSIST + "Proposal.";
	private static CGAAnnotationHover ANNOTATION_HOVER;

	public void dispose() {
		setActiveEditor(null);
		super.dispose();
	}

	/**
	 * The editor must be an ICGAEditor, or the cast fails; marking the action as state dependent
	 * lets the editor update it when its state changes.
	 */
	public static void createActions(final ITextEditor textEditor) {
		TextOperationAction action = new TextOperationAction(Activator.getDefault().getResourceBundle(), CONTENT_ASSIST_PROPOSAL, textEditor, ISourceViewer.CONTENTASSIST_PROPOSALS);
		// Binding to the standard content assist command lets its key binding trigger the action.
		action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
		textEditor.setAction(CONTENT_ASSIST, action);
		((ICGAEditor) textEditor).markAsStateDependentAction(CONTENT_ASSIST, true);
	}

	static boolean contains(final IRegion container, final IRegion contained) {
		if (contained.getOffset() >= container.getOffset() && end(contained) <= end(container)) {
			return true;
		}
		return false;
	}

	public static int end(final IRegion region) {
		return region.getOffset() + region.getLength();
	}

	/**
	 * Created once and then shared by every viewer that asks.
	 */
	public static CGAAnnotationHover getAnnotationHover(final ISourceViewer sourceViewer) {
		if (ANNOTATION_HOVER == null) {
			ANNOTATION_HOVER = new CGAAnnotationHover();
		}
		return ANNOTATION_HOVER;
	}

	final static class CGAAnnotationHover implements IAnnotationHover, ITextHover {
		public String getHoverInfo(final ISourceViewer sourceViewer, final int lineNumber) {
			StringBuilder result = new StringBuilder();
			// The ruler passes a zero-based line while IMarker.LINE_NUMBER is one-based, so one is
			// added before comparing.
			Integer line = lineNumber + 1;

			for (Iterator it = sourceViewer.getAnnotationModel().getAnnotationIterator(); it.hasNext();) {
				Annotation annotation = (Annotation) it.next();
				if (annotation instanceof MarkerAnnotation) {
					IMarker marker = ((MarkerAnnotation) annotation).getMarker();
					// A failure reading one marker's attributes is swallowed, so the other markers
					// still contribute. With no match the result is an empty string, not null.
					try {
						Integer markerLine = (Integer) marker.getAttribute(IMarker.LINE_NUMBER);
						if (markerLine != null && markerLine.equals(line)) {
							if (result.length() > 0) {
								result.append('\n');
							}
							result.append(marker.getAttribute(IMarker.MESSAGE));
						}
					} catch (Throwable t) {
						// ok
					}
				}
			}

			return result.toString();
		}

		/**
		 * Returns null for viewers that are not source viewers. Example: a marker from 10 to 15
		 * builds region 10 with length 5, and a zero-length hover at offset 15 counts as inside
		 * because both ends are compared inclusively.
		 */
		public String getHoverInfo(final ITextViewer textViewer, final IRegion hoverRegion) {
			if (textViewer instanceof ISourceViewer) {
				StringBuilder result = new StringBuilder();
				for (Iterator it = ((ISourceViewer) textViewer).getAnnotationModel().getAnnotationIterator(); it.hasNext();) {
					Annotation annotation = (Annotation) it.next();
					if (annotation instanceof MarkerAnnotation) {
						IMarker marker = ((MarkerAnnotation) annotation).getMarker();
						try {
							Integer start = (Integer) marker.getAttribute(IMarker.CHAR_START);
							Integer end = (Integer) marker.getAttribute(IMarker.CHAR_END);
							if (start != null && end != null) {
								IRegion region = new Region(start, end - start);
								if (contains(region, hoverRegion)) {
									if (result.length() > 0) {
										result.append('\n');
									}
									result.append(marker.getAttribute(IMarker.MESSAGE));
								}
							}
						} catch (Throwable t) {
							// ok
						}
					}
				}
				return result.toString();
			} else {
				return null;
			}
		}

		/**
		 * A zero-length region makes the containment test check only the hovered point.
		 */
		public IRegion getHoverRegion(final ITextViewer textViewer, final int offset) {
			return new Region(offset, 0);
		}
	}
}
