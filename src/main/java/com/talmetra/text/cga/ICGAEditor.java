/*
 * Declares the operations that CGA support code calls on an editor: refreshing the model,
 * supplying hovers, setting and resetting the highlight range, redrawing the text presentation,
 * marking action state, and giving access to the CGA environment and the selection provider.
 */
package com.talmetra.text.cga;

import com.talmetra.lang.cga.CGAFunctionEnvironment;

import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorPart;

/**
 * The interface for CGA specific editor front-ends.
 */
public interface ICGAEditor extends IEditorPart {
  void updateModel();

  IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer);

  ITextHover getTextHover(ISourceViewer sourceviewer);
  
  void resetHighlightRange();
  
  void setHighlightRange(int start, int length, boolean moveCursor);

  void invalidateTextPresentation();
  
  void markAsStateDependentAction(String actionId, boolean mustBeEnabled);
  
  CGAFunctionEnvironment getCGAEnvironment();
  
  ISelectionProvider getSelectionProvider();
  
  
}
