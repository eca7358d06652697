/*
 * Offers template completions for the CGA editor. computeCompletionProposals walks back from the
 * caret over identifier characters to find the typed prefix. It takes the annotation templates
 * when that word directly follows '@', and otherwise every template of the editor's environment.
 * Each template whose name starts with the prefix becomes a TemplateProposal, and all of them
 * share one CGATemplateContext. The other assist hooks return null, so there is no context
 * information and no auto-activation character.
 */
package com.talmetra.lang.cga.editor;

import com.esri.cgapp.CGAScanner;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.text.cga.ICGAEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateProposal;

/**
 * Content assist of the CGA editor: the templates of the editor's environment (after '@' the annotation templates)
 * whose names start with the word before the caret, applied in a CGATemplateContext.
 */
public class CGACompletionProcessor implements IContentAssistProcessor {
	/**
	 * Asked for its environment on every request, so the proposals follow the editor's latest
	 * model.
	 */
	private final ICGAEditor editor;

	public CGACompletionProcessor(ICGAEditor editor) {
		this.editor = editor;
	}

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		CGAFunctionEnvironment env = editor.getCGAEnvironment();
		// With no environment yet, for example a file outside the workspace, the method returns
		// null rather than an empty array.
		if (env == null)
			return null;
		try {
			int start = offset;
			// Example: for "extrude(hei" with the caret at the end, start moves back over i, e and
			// h and stops at '(', so the prefix is "hei". The start > 0 test keeps getChar from
			// reading before offset 0.
			while (start > 0 && CGAScanner.isIdPart(document.getChar(start - 1)))
				start--;
			String prefix = document.get(start, offset - start);
			// The start > 0 check guards the read before the word. Typing "@Ra" lists only the
			// annotation templates whose names begin with "Ra".
			Template[] templates = start > 0 && document.getChar(start - 1) == '@' ? CGATemplates.annotations() : env.getTemplates(TemplateSet.ALL);
			// The Region and the context Position both cover the typed prefix, so applying a
			// proposal replaces that word rather than inserting after it.
			Region region = new Region(start, offset - start);
			TemplateContext context = new CGATemplateContext(CGATemplates.getContextTypeRegistry().getContextType(TemplateSet.ALL.getContextId()),
					document, new Position(start, offset - start), env);
			List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
			// The match is case-sensitive. An empty prefix, such as a caret right after '(', keeps
			// every template.
			for (Template template : templates)
				if (template.getName().startsWith(prefix))
					result.add(new TemplateProposal(template, context, region, CGATemplates.getImage(template), CGATemplates.getRelevance(template)));
			return result.toArray(new ICompletionProposal[result.size()]);
		} catch (BadLocationException e) {
			// An offset outside the document gives no proposals instead of an exception.
			return null;
		}
	}

	@Override
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return null;
	}

	@Override
	public char[] getCompletionProposalAutoActivationCharacters() {
		return null;
	}

	@Override
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	@Override
	public String getErrorMessage() {
		return null;
	}

	@Override
	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
}
