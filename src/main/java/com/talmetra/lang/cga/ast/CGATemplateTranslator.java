/*
 * Makes the template parser build CGATemplateVariable objects, passing the variable name as both
 * description and default value instead of creating the library's plain TemplateVariable.
 */
package com.talmetra.lang.cga.ast;

import org.eclipse.jface.text.templates.TemplateTranslator;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.TemplateVariableType;

public class CGATemplateTranslator extends TemplateTranslator {
	@Override
	protected TemplateVariable createVariable(TemplateVariableType type, String name, int[] offsets) {
		return new CGATemplateVariable(type, name, name, offsets);
	}
}
