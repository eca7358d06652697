package com.talmetra.text.cga;

import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.lang.cga.search.FileMatch;

import org.corebounce.util.IRegion;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.RefactoringStatusEntry;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.Match;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Static helpers that build text edits for CGA refactorings, padding the new text with white-space
 * chosen by a Context so it does not fuse with its neighbours.
 */
public class CGARefactoringUtils
{
  /**
   * Contexts define which white-space characters to add around specific CGA elements.
   */
  public static enum Context
  {
    /**
     * Used at the end of a declaration or in an new enclosed node block.
     */
    NEWLINE("\n", "\n"),
    /**
     * Used as default separator between elements.
     */
    WHITESPACE(" ", " \n\t"),
    /**
     * Used inside parameter list.
     */
    PARAMLIST("", "(), \n\t");

    private String wrapper;
    private String match;

    private Context(String wrapper, String match)
    {
      this.wrapper = wrapper;
      this.match = match;
    }

    /**
     * @return the white-space filler added around text if the neighbouring character does not match
     */
    public String getWrapper()
    {
      return wrapper;
    }

    /**
     * True if c is one of this context's match characters. For example, PARAMLIST matches '(' so
     * nothing is added after an opening parenthesis.
     */
    public boolean match(char c)
    {
      if (match.indexOf(c) >= 0)
        return true;
      return false;
    }
  }

  /**
   * Inserting a new node in certain positions of the target file requires different heuristics to determined the
   * correct insert position.
   */
  public static enum Position
  {
    IMPORT, FUNCTION, RULE, PRE_NODE, NODE, POST_NODE
  }

  private static String ensureContext(IDocument document, IRegion region, Context before, String text, Context after)
  {
    return ensureContext(document, region.getStart(), RegionUtilities.end(region), before, text, after);
  }

  /**
   * Adds the before wrapper if the character preceding start does not match, and the after wrapper
   * if the character at end does not match. If reading a character throws, the wrapper is added
   * anyway.
   */
  private static String ensureContext(IDocument document, int start, int end, Context before, String text, Context after)
  {
    try {
      // At offset 0 nothing precedes the text, so no prefix is added.
      if (start > 0 && !before.match(document.getChar(start-1)))
        text = before.getWrapper() + text;
    }
    catch (Throwable t)
    {
      text = before.getWrapper() + text;
    }
    // At the document end there is no following character, so no suffix is added.
    if (end < document.getLength()) {
      try {
        if (!after.match(document.getChar(end)))
          text = text + after.getWrapper();
      }
      catch (Throwable t)
      {
        text = text + after.getWrapper();
      }
    }
    return text;
  }

  /**
   * Create text replacement for specified node. Context is automatically adapated to replaced text.
   */
  public static ReplaceEdit replace(ICGANode node, Context before, String text, Context after)
  {
    CGAFunctionEnvironment env = (CGAFunctionEnvironment)node.getCGAEnvironment();
    IDocument document = env.getDocument();
    text = ensureContext(document, node.getRegion(), before, text, after);
    return new ReplaceEdit(node.getRegion().getStart(), node.getRegion().getLength(), text);
  }

  /**
   * Create text replacement for specified referent. Context is automatically adapated to replaced text.
   */
  public static ReplaceEdit replace(IReferent referent, Context before, String text, Context after)
  {
    try {
      CGAFunctionEnvironment env = (CGAFunctionEnvironment)referent.getCGAEnvironment();
      IDocument document = env.getDocument();
      text = ensureContext(document, referent.getRegion(), before, text, after);
      return new ReplaceEdit(referent.getRegion().getStart(), referent.getRegion().getLength(), text);
    }
    catch (Throwable t)
    {
      // If the environment or document cannot be read, both wrappers are added without checking
      // the neighbours.
      return new ReplaceEdit(referent.getRegion().getStart(), referent.getRegion().getLength(), before.getWrapper() + text + after.getWrapper());
    }
  }

  public static DeleteEdit delete(ICGANode node)
  {
    return new DeleteEdit(node.getRegion().getStart(), node.getRegion().getLength());
  }

  public static DeleteEdit deleteFull(ICGANode node)
  {
    return new DeleteEdit(node.getFullRegion().getStart(), node.getFullRegion().getLength());
  }

  /**
   * Create text replacement for full specified node. Context is automatically adapated to replaced text.
   */
  public static TextEdit replaceFull(ICGANode node, Context before, String text, Context after)
  {
    IDocument document = node.getDocument();
    text = ensureContext(document, node.getFullRegion(), before, text, after);
    // Clamps the length so the edit never runs past the document end. For example, length 100,
    // start 90 and full length 15 gives 10.
    int len = Math.min(document.getLength()-node.getFullRegion().getStart(), node.getFullRegion().getLength());
    // A zero-length full region becomes a plain insert.
    return (node.getFullRegion().getLength() == 0)
        ? new InsertEdit(node.getFullRegion().getStart(), text)
        : new ReplaceEdit(node.getFullRegion().getStart(), len, text);
  }

  /**
   * Inserts the specified text at the right position and adapts context (white-spaces) according to specified {@link Context}.
   */
  public static InsertEdit insert(IDocument document, int insertPos, Context before, String text, Context after)
  {
    // Start and end are both insertPos, so the checks look at the characters either side of the
    // insertion point.
    text = ensureContext(document, insertPos, insertPos, before, text, after);
    return new InsertEdit(insertPos, text);
  }

  public static RefactoringStatus severe(Throwable t)
  {
    return severe(new RefactoringStatus(), t);
  }

  public static RefactoringStatus severe(RefactoringStatus status, Throwable t)
  {
    status.addEntry(RefactoringStatus.ERROR, TextUtilities.toString(t), null, Activator.ID, RefactoringStatusEntry.NO_CODE);
    return status;
  }

  /**
   * Find a good position for adding a function definition, import statement, or declartion. If the offset lies
   * inside a non-default partition (e.g. a comment), the end of that partition is used instead.
   *
   * @return Position in the document for inserting a new declaration, function-definiton, or import statement.
   */
  public static int findInsertPosition(IDocument document, CGAFunctionEnvironment env, Style style, Position position, int preferedOfs)
  {
    // always add behind version
    int pos = Math.max(RegionUtilities.end(env.getVersionRegion()), position == Position.IMPORT
        ? 0 : preferedOfs);

    // if in a comment must be outside of it....
    try {
      // If partitioning fails, pos is kept unchanged.
      ITypedRegion typed = org.eclipse.jface.text.TextUtilities.getPartition(document, "com.talmetra.lang.cga.partitioner", pos, true);
      if (!IDocument.DEFAULT_CONTENT_TYPE.equals(typed.getType())) {
        pos = typed.getOffset() + typed.getLength();
      }
    }
    catch (Throwable t)
    {
      // problem with partitioning?
    }
    
    // find a good insert position
    IRegionXFile last = null;
    boolean below = false;
    // If pos lies inside a local import, new text is placed relative to that import.
    for (Import imp : env.getLocalImports())
      if (RegionUtilities.contains(imp.getFullRegion(), pos)) {
        last = imp.getFullRegion();
        below = false;
        break;
      }
    if (last == null) {
      // For RULE, only a local definition that contains pos is used. below is true when that
      // definition is not a rule.
      if (position == Position.RULE) {
        for (Definition def : style.getDeclaredDefinitions(0, 0)) {
          if (def.isLocal() && RegionUtilities.contains(def.getFullRegion(), pos))
          {
            last = def.getFullRegion();
            below = !def.isRule();
            break;
          }
        }
      } else {
        // For the other positions, the local non-rule definition that ends last is used, with
        // below set.
        for (Definition def : style.getDeclaredDefinitions(0, 0)) {
          if (def.isLocal() && !def.isRule()) {
            if (last == null) {
              last = def.getFullRegion();
              below = true;
            } else if (RegionUtilities.end(def.getFullRegion()) > RegionUtilities.end(last)) {
              last = def.getFullRegion();
            }
          }
        }
      }
    }
    if (last == null)
    {
      if (position == Position.IMPORT)
        return pos; /* at the top */
      // nothing found so far, resort to declarations
      for (StyleDecl decl : style.getDeclarations())
        if (decl.getDefiningFile().equals(env.getCompilationUnit().getFile())) {
          // A synthetic declaration has no real text to anchor to, so the adjusted pos is used.
          if (decl.getTreeNode() instanceof TreeUtilities.Synthetic)
            return pos;
          last = decl.getRegion();
          below = true;
          break;
        }
      // With no declaration in this file, new text goes to the end of the document.
      if (last == null)
        return document.getLength();
    }

    // PRE_NODE, NODE and POST_NODE have no case here and end up at the document end.
    switch (position) {
    case IMPORT:
      return last.getStart();
    case FUNCTION:
      return below ? RegionUtilities.end(last) : last.getStart();
    case RULE:
      return RegionUtilities.end(last);
    }
    return document.getLength();
  }

  /**
   * Compute and return the number of matches in the specified text region. Note the difference to regular search: a
   * region to search in is specified instead of file to search in.
   */
  public static int getNumberOfMatches(CGARegion region, AbstractTextSearchResult result)
  {
    int count = 0;
    Match[] matches = result.getMatches(region.getIFile());
    for (int i = 0; i < matches.length; i++)
      if (((FileMatch)matches[i]).getCGARegion() == region)
        count++;
    return count;
  }
}
