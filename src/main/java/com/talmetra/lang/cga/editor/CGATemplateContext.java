package com.talmetra.lang.cga.editor;

import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.lang.cga.ast.CGATemplateTranslator;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.ICGAChangeCollectionProvider;
import com.talmetra.text.cga.ICGAEnvironmentProvider;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;

/**
 * The template context of CGA content assist: gives the resolvers the environment and a change collection for the
 * declarations they add (${x:attr(height, 10)}), which is applied with the template.
 */
public class CGATemplateContext extends DocumentTemplateContext implements ICGAEnvironmentProvider, ICGAChangeCollectionProvider {
	private final CGAFunctionEnvironment env;
	private final Position position;
	private CGAChangeCollection changes;

	public CGATemplateContext(TemplateContextType type, IDocument document, Position position, CGAFunctionEnvironment env) {
		super(type, document, position);
		this.position = position;
		this.env = env;
	}

	@Override
	public CGAFunctionEnvironment getCGAEnvironment() {
		return env;
	}

	/**
	 * One collection per evaluation of a template, whatever the activity.
	 */
	@Override
	public CGAChangeCollection getChangeCollection(String activityName, boolean createForNotCurrentActivity) {
		if (changes == null)
			changes = new CGAChangeCollection(activityName, false);
		return changes;
	}

	/**
	 * Variables default to their names (CGATemplateTranslator): ${height:attr(height, 10)} inserts height. Unless read-only (the preview of a proposal), the
	 * declarations the resolvers collected are applied; the template's position moves with them.
	 */
	@Override
	public TemplateBuffer evaluate(Template template) throws BadLocationException, TemplateException {
		changes = null;
		TemplateBuffer buffer = new CGATemplateTranslator().translate(template);
		getContextType().resolve(buffer, this);
		if (changes != null && !isReadOnly()) {
			getDocument().addPosition(position);
			try {
				changes.apply(null, false);
			} finally {
				getDocument().removePosition(position);
			}
		}
		return buffer;
	}
}
