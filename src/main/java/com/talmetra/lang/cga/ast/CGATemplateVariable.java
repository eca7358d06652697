/*
 * A template variable whose default value is its own name, unless legacy mode is switched on, in
 * which case the default given to the constructor is used; legacy mode starts off.
 */
package com.talmetra.lang.cga.ast;

import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.TemplateVariableType;

public class CGATemplateVariable extends TemplateVariable {
	private boolean legacyMode;

	public CGATemplateVariable(TemplateVariableType type, String description, String defaultValue, int[] offsets) {
		super(type, description, defaultValue, offsets);
	}

	@Override
	public String getDefaultValue() {
		return legacyMode ? super.getDefaultValue() : getName();
	}
	
	public void setLegacyMode(boolean legacyMode) {
		this.legacyMode = legacyMode;
	}
}
