/*
 * Template context type for CGA whose two constructors both register the global template variable
 * resolvers first, then the CGA ones from CGATemplateVariableResolvers.
 */
package com.talmetra.lang.cga;

import com.talmetra.lang.cga.ast.CGATemplateVariableResolvers;

import org.eclipse.jface.text.templates.TemplateContextType;

public class CGATemplateContextType extends TemplateContextType {
    public CGATemplateContextType(final String id) {
        super(id);
        init();
    }

    public CGATemplateContextType() {
        init();
    }

    private void init() {
        CGATemplateVariableResolvers.addGlobalResolvers(this);
        CGATemplateVariableResolvers.addCGAResolvers(this);
    }
}
