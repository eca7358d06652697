/*
 * Registers template variable resolvers for CGA editor templates. Add-on resolvers check whether a
 * named import or definition already exists and, if it does not, record an insertion elsewhere in
 * the document through a change collection. Type resolvers offer the names of the environment's
 * function templates, an enum resolver offers its own parameters as choices, and Eclipse's global
 * variables are added separately. Add-on resolvers need a context that is a
 * DocumentTemplateContext and also provides both the CGA environment and a change collection;
 * otherwise they fall back to the inherited resolution.
 */
package com.talmetra.lang.cga.ast;

import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.talmetra.lang.cga.CGAFunctionEnvironment;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;
import com.talmetra.text.cga.CGARefactoringUtils.Context;
import com.talmetra.text.cga.CGARefactoringUtils.Position;
import com.talmetra.text.cga.ICGAChangeCollectionProvider;
import com.talmetra.text.cga.ICGAEnvironmentProvider;

import java.util.List;

import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.text.templates.DocumentTemplateContext;
import org.eclipse.jface.text.templates.GlobalTemplateVariables;
import org.eclipse.jface.text.templates.SimpleTemplateVariableResolver;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.TemplateVariableResolver;

public class CGATemplateVariableResolvers {
	/**
	 * attr and const definitions are written with their type name as a prefix and func definitions
	 * without one; one TypeResolver is added for each CGAType value.
	 */
	public static void addCGAResolvers(TemplateContextType contextType) {
		contextType.addResolver(new ImportResolver());
		contextType.addResolver(new FuncResolver("attr", "add attribute", true));
		contextType.addResolver(new FuncResolver("const", "add constant", true));
		contextType.addResolver(new FuncResolver("func", "add function", false));
		contextType.addResolver(new ShapeResolver("operations"));
		contextType.addResolver(new EnumResolver());
		for (CGAType type : CGAType.values()) {
			contextType.addResolver(new TypeResolver(type));
		}
	}

	public static void addGlobalResolvers(TemplateContextType contextType) {
		contextType.addResolver(new GlobalTemplateVariables.Cursor());
		contextType.addResolver(new GlobalTemplateVariables.WordSelection());
		contextType.addResolver(new GlobalTemplateVariables.LineSelection());
		contextType.addResolver(new GlobalTemplateVariables.Dollar());
		contextType.addResolver(new GlobalTemplateVariables.Date());
		contextType.addResolver(new GlobalTemplateVariables.Year());
		contextType.addResolver(new GlobalTemplateVariables.Time());
		contextType.addResolver(new GlobalTemplateVariables.User());
	}

	/**
	 * Base for resolvers whose variable params are a name, zero or more argument names and then a
	 * value; the text it produces goes into a change collection, not into the variable's value.
	 */
	abstract static class AddonResolver extends TemplateVariableResolver {
		private Position position;

		protected AddonResolver(String type, String description, Position position) {
			super(type, description);
			this.position = position;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void resolve(TemplateVariable variable, TemplateContext context) {
			// The variable is emptied, so the template leaves nothing at this spot; any definition
			// is inserted elsewhere by doChange.
			variable.setUnambiguous(true);
			variable.setValue("");

			List params = variable.getVariableType().getParams();
			if (!(context instanceof ICGAEnvironmentProvider) ||
				!(context instanceof DocumentTemplateContext) ||
				!(context instanceof ICGAChangeCollectionProvider) ||
				params.size() <= 0) {
				super.resolve(variable, context);
				return;
			}
			try {
				CGAFunctionEnvironment env = ((ICGAEnvironmentProvider)context).getCGAEnvironment();
				String name = params.get(0).toString();
				// argcount excludes the name and the final value: params (f, a, b, 0) give
				// argcount 2.
				int argcount = params.size() - 2;

				// Only the import, attr, const and func names are looked up; any other variable
				// name leaves isDefined false and so always reaches doChange.
				boolean isDefined = false;
				if ("import".equals(variable.getName())) {
					isDefined = env.getImport(name) != null;
				} else if ("attr".equals(variable.getName()) || "const".equals(variable.getName()) || "func".equals(variable.getName())) {
					isDefined = env.getDefaultStyle().getDefinition(name, argcount) != null;
				}
				// A definition that already exists leaves the document unchanged and falls through
				// to the inherited resolution below.
				if (!isDefined && context instanceof DocumentTemplateContext) {
					DocumentTemplateContext dtc = (DocumentTemplateContext)context;
					// The insertion point comes from the completion offset and this resolver's
					// Position kind, FUNCTION or IMPORT.
					int position = CGARefactoringUtils.findInsertPosition(dtc.getDocument(), env, env.getDefaultStyle(), this.position, dtc.getCompletionOffset());
					doChange(env, ((ICGAChangeCollectionProvider)context).getChangeCollection(getDescription(), false), position, variable);
					return;
				}
			} catch (Throwable t) {
			}
			super.resolve(variable, context);
		}

		@SuppressWarnings("rawtypes")
		protected abstract void doChange(CGAFunctionEnvironment env, CGAChangeCollection col, int position, TemplateVariable variable);

		/**
		 * Offering no choices means the inherited resolve leaves the empty value in place.
		 */
		@Override
		protected String[] resolveAll(TemplateContext context) {
			return ClassUtilities.EMPTY_StringA;
		}
	}

	static class FuncResolver extends AddonResolver {
		private boolean prefixWithType;
		
		protected FuncResolver(String type, String description, boolean prefixWithType) {
			super(type, description, Position.FUNCTION);
			this.prefixWithType = prefixWithType;
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected void doChange(CGAFunctionEnvironment env, CGAChangeCollection col, int position, TemplateVariable variable) {
			// Builds "type name(args) = value" from params. For attr with params (height, 10) it
			// gives "attr height = 10", and for func with (f, a, b, 0) it gives "f(a, b) = 0".
			// When there are only a name and a value, no parentheses are written.
			List params = variable.getVariableType().getParams();
			StringBuilder sb = new StringBuilder();
			if (prefixWithType) {
				sb.append(getType());
				sb.append(' ');
			}
			sb.append(params.get(0).toString());
			if (params.size() > 2) {
				sb.append('(');
				for (int i = 1; i < params.size() - 1; i++) {
					if (i > 1) {
						sb.append(", ");
					}
					sb.append(params.get(i).toString());
				}
				sb.append(')');
			}
			col.add(env, position, Context.NEWLINE, sb + " = " + params.get(params.size() - 1), Context.NEWLINE);
		}
	}

	static class ImportResolver extends AddonResolver {
		protected ImportResolver() {
			super("import", "add import statement", Position.IMPORT);
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected void doChange(CGAFunctionEnvironment env, CGAChangeCollection col, int position, TemplateVariable variable) {
		}
	}

	/**
	 * Registered as "operations", with the type name also used as the description; resolve only
	 * delegates to the inherited behaviour.
	 */
	static class ShapeResolver extends SimpleTemplateVariableResolver {
		protected ShapeResolver(String type) {
			super(type, type);
		}

		@Override
		protected String resolve(TemplateContext context) {
			return super.resolve(context);
		}
	}

	static class TypeResolver extends TemplateVariableResolver {
		protected TypeResolver(CGAType type) {
			super(type.toString(), type.toString());
		}

		@Override
		public void resolve(TemplateVariable variable, TemplateContext context) {
			// Variables typed STR, FLOAT, BOOL or the array forms STRA, FLOATA, BOOLA get the
			// names of the matching environment templates as choices. Other types, and contexts
			// without an environment, keep their existing values.
			if (context instanceof ICGAEnvironmentProvider) {
				CGAFunctionEnvironment.TemplateSet ts = null;
				CGAFunctionEnvironment env = ((ICGAEnvironmentProvider)context).getCGAEnvironment();
				// variable.getType() is the resolver type written in the template, which is the
				// CGAType's string form this resolver was registered under.
				if (CGAType.STR.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.STR_FUNCTIONS;
				} else if (CGAType.FLOAT.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.FLOAT_FUNCTIONS;
				} else if (CGAType.BOOL.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.BOOL_FUNCTIONS;
				} else if (CGAType.STRA.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.STRA_FUNCTIONS;
				} else if (CGAType.FLOATA.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.FLOATA_FUNCTIONS;
				} else if (CGAType.BOOLA.toString().equals(variable.getType())) {
					ts = CGAFunctionEnvironment.TemplateSet.BOOLA_FUNCTIONS;
				}
				if (ts != null) {
					Template[] tmps = env.getTemplates(ts);
					String[] values = new String[tmps.length];
					for (int i = 0; i < tmps.length; i++) {
						values[i] = tmps[i].getName();
					}
					variable.setValues(values);
				}
			}
			// The inherited resolve finds nothing through resolveAll, so the template names set
			// above remain the variable's values.
			super.resolve(variable, context);
		}
	}

	static class EnumResolver extends TemplateVariableResolver {
		protected EnumResolver() {
			super("enum", "Selector");
		}

		@Override
		public void resolve(TemplateVariable variable, TemplateContext context) {
			// Each parameter becomes a choice, in order, so a variable typed enum(a, b) offers a
			// and then b.
			String[] values = new String[variable.getVariableType().getParams().size()];
			int i = 0;
			for (Object obj : variable.getVariableType().getParams()) {
				values[i++] = obj.toString();
			}
			variable.setValues(values);
			super.resolve(variable, context);
		}
	}
}
