/*
 * Builds the Eclipse JFace templates that the CGA editor offers: one per operation or function
 * signature, fixed shapes for split, component, scatter, setback and set operations, case and
 * probability branches, annotation templates, and user snippets read from a template store. Most
 * signature-based templates pass through the private four-argument newTemplate, which also writes
 * invocation and declaration strings onto the signature's SignatureEx and records a menu path and
 * relevance rank in static maps keyed by template name. Shared state is held in static, lazily
 * filled objects: the special-template list, the default context type and context, the template
 * store, the context-type registry and the selector table. Invocation strings come from
 * translating a template and filling each variable with a default value.
 */
package com.talmetra.lang.cga.ast;

import com.esri.gc.Builtins;
import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ConstraintInvocation;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGAFunctionEnvironment.TemplateSet;
import com.talmetra.lang.cga.CGATemplateContextType;
import com.talmetra.lang.cga.IImageKeys;
import com.talmetra.lang.cga.parser.CGAParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.rcp.Handle;
import org.corebounce.rcp.Log;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.templates.ContextTypeRegistry;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateBuffer;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateException;
import org.eclipse.jface.text.templates.TemplateVariable;
import org.eclipse.jface.text.templates.persistence.TemplateStore;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.editors.text.templates.ContributionContextTypeRegistry;
import org.eclipse.ui.editors.text.templates.ContributionTemplateStore;

/**
 * Creates templates from signatures, style, and invocations.
 */
@SuppressWarnings("restriction")
public class CGATemplates {

	/**
	 * Plugin log; template-store load failures and failed invocation-string translations are
	 * reported here.
	 */
	private final static Log log = Activator.getDefault().log;
	
	/**
	 * Maps a top-level menu name to its rank, assigned in the order sortOrder is called in the
	 * static block; getRelevance exposes it through TEMPLATE2RELEVANCE.
	 */
	private static final Map<String, Integer> RELEVANCE = new HashMap<String, Integer>();
	/**
	 * The rank is the map size before the put, so the first name gets 0 and the next distinct name
	 * gets 1; a name registered again is overwritten with the current size.
	 */
	private static void sortOrder(String menu) {
		RELEVANCE.put(menu, RELEVANCE.size());
	}
	static {
		// With distinct names, the branching path's first element ranks 0, "Split" ranks 1 and
		// "Miscellaneous" ranks 8.
		sortOrder(Signature.BRANCHING_PATH[0]);
		sortOrder("Split");
		sortOrder("Asset");
		sortOrder("Geometry");
		sortOrder("Roof");
		sortOrder("Transformation");
		sortOrder("Scope");
		sortOrder("Texture Mapping");
		sortOrder("Miscellaneous");
	}
	
	/**
	 * Annotation templates: each name is the label minus its first character, the description
	 * shows the full label plus an argument hint, and the pattern repeats the short name,
	 * sometimes followed by ${...} placeholders. FILE appears twice under the same name, once bare
	 * and once with an extension list, so any name-keyed map or TEMPLATE_CMP-sorted set sees both
	 * as one name.
	 */
	private static final Template[] ANNOT_TEMPLATES = {
		new Template(Annotation.Enum.START_RULE.label.substring(1), Annotation.Enum.START_RULE.label, "CGA", Annotation.Enum.START_RULE.label.substring(1), false),
		new Template(Annotation.Enum.INPOINT.label.substring(1), Annotation.Enum.INPOINT.label, "CGA", Annotation.Enum.INPOINT.label.substring(1), false),
		new Template(Annotation.Enum.INLINE.label.substring(1), Annotation.Enum.INLINE.label, "CGA", Annotation.Enum.INLINE.label.substring(1), false),
		new Template(Annotation.Enum.INPOLYGON.label.substring(1), Annotation.Enum.INPOLYGON.label, "CGA", Annotation.Enum.INPOLYGON.label.substring(1), false),
		new Template(Annotation.Enum.INPOINTCLOUD.label.substring(1), Annotation.Enum.INPOINTCLOUD.label, "CGA", Annotation.Enum.INPOINTCLOUD.label.substring(1), false),
		new Template(Annotation.Enum.INMESH.label.substring(1), Annotation.Enum.INMESH.label, "CGA", Annotation.Enum.INMESH.label.substring(1), false),
		new Template(Annotation.Enum.HIDDEN.label.substring(1), Annotation.Enum.HIDDEN.label, "CGA", Annotation.Enum.HIDDEN.label.substring(1), false),
		new Template(Annotation.Enum.GROUP.label.substring(1), Annotation.Enum.GROUP.label + "(\"level_1-group\", ..., \"level_n-group\")", "CGA", Annotation.Enum.GROUP.label.substring(1) + "(${group_name})", false),
		new Template(Annotation.Enum.RANGE.label.substring(1), Annotation.Enum.RANGE.label + "(min=value, max=value, stepsize=0, restricted=true)", "CGA", Annotation.Enum.RANGE.label.substring(1) + "(min=${0}, max=${1})", false),
		new Template(Annotation.Enum.ENUM.label.substring(1), Annotation.Enum.ENUM.label + "(value_1, ..., value_n, restricted=true)", "CGA", Annotation.Enum.ENUM.label.substring(1) + "(${value_1}, ${value_2})", false),
		new Template(Annotation.Enum.COLOR.label.substring(1), Annotation.Enum.COLOR.label, "CGA", Annotation.Enum.COLOR.label.substring(1), false),
		new Template(Annotation.Enum.FILE.label.substring(1), Annotation.Enum.FILE.label, "CGA", Annotation.Enum.FILE.label.substring(1), false),
		new Template(Annotation.Enum.FILE.label.substring(1), Annotation.Enum.FILE.label + "(\"ext_1\", ..., \"ext_n\")", "CGA", Annotation.Enum.FILE.label.substring(1) + "(${extension})", false),
		new Template(Annotation.Enum.DIRECTORY.label.substring(1), Annotation.Enum.DIRECTORY.label, "CGA", Annotation.Enum.DIRECTORY.label.substring(1), false),
		new Template(Annotation.Enum.ORDER.label.substring(1), Annotation.Enum.ORDER.label, "CGA", Annotation.Enum.ORDER.label.substring(1) + "(${order})", false),
		new Template(Annotation.Enum.DESCRIPTION.label.substring(1), Annotation.Enum.DESCRIPTION.label + "(\"description\")", "CGA", Annotation.Enum.DESCRIPTION.label.substring(1) + "(\"${description}\")", false),
		new Template(Annotation.Enum.USAGE.label.substring(1), Annotation.Enum.USAGE.label + "(\"usage\")", "CGA", Annotation.Enum.USAGE.label.substring(1) + "(\"${usage}\")", false),
		new Template(Annotation.Enum.TAGS.label.substring(1), Annotation.Enum.TAGS.label + "(\"tag_1\", ..., \"tag_n\")", "CGA", Annotation.Enum.TAGS.label.substring(1) + "(\"${tag}\")", false),
		new Template(Annotation.Enum.SUMMARY.label.substring(1), Annotation.Enum.SUMMARY.label	+ "(\"summary\")", "CGA", Annotation.Enum.SUMMARY.label.substring(1) + "(\"${summary}\")", false),
		new Template(Annotation.Enum.CONSTRAINTS.label.substring(1), Annotation.Enum.CONSTRAINTS.label + "(\"access_constraints\")", "CGA", Annotation.Enum.CONSTRAINTS.label.substring(1) + "(\"${access_constraint}\")", false),
		new Template(Annotation.Enum.CREDITS.label.substring(1), Annotation.Enum.CREDITS.label + "(\"credit_1\", ..., \"credit_n\")", "CGA", Annotation.Enum.CREDITS.label.substring(1) + "(\"${credit}\")", false),
		new Template(Annotation.Enum.HANDLE.label.substring(1), Annotation.Enum.HANDLE.label+"(shape=shapeName, type=handleType, ...)", "CGA", Annotation.Enum.HANDLE.label.substring(1), false),
		new Template(Annotation.Enum.OUT.label.substring(1), Annotation.Enum.OUT.label+"(granularity=separatedShapes|combinedShape)", "CGA", Annotation.Enum.OUT.label.substring(1), false),
		new Template(Annotation.Enum.PERCENT.label.substring(1), Annotation.Enum.PERCENT.label, "CGA", Annotation.Enum.PERCENT.label.substring(1), false),
		new Template(Annotation.Enum.ANGLE_DEG.label.substring(1), Annotation.Enum.ANGLE_DEG.label, "CGA", Annotation.Enum.ANGLE_DEG.label.substring(1), false),
		new Template(Annotation.Enum.DISTANCE.label.substring(1), Annotation.Enum.DISTANCE.label, "CGA", Annotation.Enum.DISTANCE.label.substring(1), false),
	};
	
	/**
	 * Cached special templates, built once on first request
	 */
	private static final List<Template> SPECIAL_TEMPLATES = new ArrayList<Template>();
	/**
	 * Menu path per template name; a later template with the same name replaces the earlier entry.
	 */
	private static final Map<String, String[]> TEMPLATE2PATH = new HashMap<String, String[]>();
	/**
	 * Relevance rank per template name, copied from RELEVANCE using the first path element; the
	 * value is null when that element was never ranked.
	 */
	private static final Map<String, Integer> TEMPLATE2RELEVANCE = new HashMap<String, Integer>();

	/**
	 * Placeholder variable names; the text after a colon, as in "size:float", is read as the
	 * variable's type when the pattern is translated.
	 */
	private static final String SELECTOR = "selector";
	private static final String EXPRESSION = "expression";
	private static final String SPLIT_SZ = "size:float";
	private static final String CONDITION = "condition:bool";
	private static final String PROBABILITY = "probability:float";
	
	/**
	 * Public words reused in definitions and placeholders; "case condition : operations" built
	 * from OPERATIONS is what isConditional looks for.
	 */
	public static final String OPERATIONS = "operations";
	public static final String CASE_BODY = "case_body";
	public static final String SHAPE = "shape";
	public static final String NOP_SHAPE = "shape_or_op";

	/**
	 * Preference key under which the contributed template store keeps user templates.
	 */
	private static final String TEMPLATES_KEY = "com.talmetra.lang.cga.templates";

	/**
	 * Lazily created shared context type; the Handle is both its holder and the lock in
	 * getDefaultCTYPE.
	 */
	private static final Handle<CGATemplateContextType> DEFAULT_CTYPE = new Handle<CGATemplateContextType>();
	/**
	 * Created on first use in toInvocationString without a lock.
	 */
	private static TemplateContext DEFAULT_CTX;
	private static final String COMMA_SEP = ", ";
	private static final String COLON_SEP = " : ";

	/**
	 * Builds a signature's template with two strings: a pattern holding ${name:type} placeholders
	 * and a definition, used as the template name, holding only parameter names. The signature's
	 * shape selects the form: a unary or binary operator, indexing, an array literal, a sequence,
	 * or a plain call. Example: a call foo with parameters x and y of types T and U gives the
	 * pattern "foo(${x:T}, ${y:U})" and the definition "foo(x, y)".
	 */
	public static Template newTemplate(CGAFunctionEnvironment env, Signature sig) {

		StringBuilder pattern = new StringBuilder(sig.getName());
		StringBuilder definition = new StringBuilder(sig.getName());

		// Unary operator: the operand placeholder follows the name directly, and the definition
		// uses the literal letter a, for example "-a".
		if (sig.getParamCount() == 1 && CGACommon.UNARY_OPS.contains(sig.getName())) {
			pattern.append(argPattern(sig, 0));
			definition.append('a');
		} else if (sig.getParamCount() == 2 && CGACommon.BINARY_OPS.contains(pattern.toString())) {
			TextUtilities.set(pattern, argPattern(sig, 0) + ' ' + pattern + ' ' + argPattern(sig, 1));
			TextUtilities.set(definition, "a " + definition + " b");
		} else if (CGAParser.tokenNames[CGAParser.INDEX].equals(pattern.toString())) {
			if (sig.getParamCount() == 2) {
				TextUtilities.set(pattern, argPattern(sig, 0) + '[' + argPattern(sig, 1) + ']');
				TextUtilities.set(definition, sig.getParamName(0) + '[' + sig.getParamName(1) + ']');
			} else {
				TextUtilities.set(pattern, argPattern(sig, 0) + '[' + argPattern(sig, 1) + COMMA_SEP + argPattern(sig, 2) + ']');
				TextUtilities.set(definition, sig.getParamName(0) + '[' + sig.getParamName(1) + COMMA_SEP + sig.getParamName(2) + ']');
			}
		} else if (CGAParser.tokenNames[CGAParser.ARRAY].equals(pattern.toString())) {
			TextUtilities.set(pattern, '[' + argPattern(sig, 0) + COMMA_SEP + argPattern(sig, 0) + ']');
			TextUtilities.set(definition, '[' + sig.getParamName(0) + COMMA_SEP + sig.getParamName(0) + ']');
		} else if (CGAParser.tokenNames[CGAParser.SEQUENCE].equals(pattern.toString())) {
			if (sig.getParamCount() == 2) {
				TextUtilities.set(pattern, '[' + argPattern(sig, 0) + COLON_SEP + argPattern(sig, 1) + ']');
				TextUtilities.set(definition, '[' + sig.getParamName(0) + COLON_SEP + sig.getParamName(1) + ']');
			} else {
				TextUtilities.set(pattern, '[' + argPattern(sig, 0) + COLON_SEP + argPattern(sig, 1) + COLON_SEP + argPattern(sig, 2) + ']');
				TextUtilities.set(definition, '[' + sig.getParamName(0) + COLON_SEP + sig.getParamName(1) + COLON_SEP + sig.getParamName(2) + ']');
			}
		} else {
			// With zero parameters the template stays the bare name, with no parentheses.
			if (sig.getParamCount() > 0) {
				pattern.append('(');
				definition.append('(');
				for (int i = 0; i < sig.getParamCount(); i++) {
					pattern.append((i > 0 ? COMMA_SEP : "") + argPattern(sig, i));
					definition.append((i > 0 ? COMMA_SEP : "") + sig.getParamName(i));
				}
				pattern.append(')');
				definition.append(')');
			}
		}
		// The private newTemplate sets the declaration string to the definition. The next line
		// then replaces it with the pattern stripped of its placeholder markers, so "foo(${x:T})"
		// becomes "foo(x:T)". That overwrite only works because it comes after this call.
		Template ret = newTemplate(sig, pattern.toString(), null, definition.toString());
		SignatureEx.get(sig).setDeclarationString(removeMarkers(pattern).toString());
		return ret;
	}

	/**
	 * Returns the signature's template
	 */
	private static synchronized Template newTemplate(Signature sig, String pattern, String invocation, String definition) {
		Template templ = new Template(definition, sig.getDescription(), getContextId(sig), pattern, false);
		CGATemplateVariableResolvers.addCGAResolvers(getDefaultCTYPE());
		SignatureEx.get(sig).setInvocationString(invocation == null ? toInvocationString(templ) : invocation);
		SignatureEx.get(sig).setDeclarationString(definition);
		addTemplateMenuPath(templ, sig.getPath());
		return templ;
	}
	
	/**
	 * Creates the single CGATemplateContextType on first use under the handle's lock.
	 */
	private static TemplateContextType getDefaultCTYPE() {
		synchronized (DEFAULT_CTYPE) {
			if (DEFAULT_CTYPE.ref == null) {
				DEFAULT_CTYPE.ref = new CGATemplateContextType();
			}
			return DEFAULT_CTYPE.ref;
		}
	}
	
	/**
	 * Template for the parameter context whose name and pattern are the same text. Unlike the
	 * other builders, it records no menu path and changes no signature.
	 */
	public static Template newTemplate(CGAFunctionEnvironment env, String desc, String pattern) {
		return new Template(pattern, desc, TemplateSet.PARAM.getContextId(), pattern, false);
	}
	
	/**
	 * An empty path is stored, but no rank is recorded, so getRelevance then returns -1.
	 */
	public static void addTemplateMenuPath(Template t, String[] path) {
		TEMPLATE2PATH.put(t.getName(), path);
		if (path.length > 0) {
			TEMPLATE2RELEVANCE.put(t.getName(), RELEVANCE.get(path[0]));
		}
	}

	/**
	 * Returns -1 when the template has no rank, whether its path was empty or its first menu name
	 * is missing from RELEVANCE.
	 */
	public static int getRelevance(Template t) {
		Integer ret = TEMPLATE2RELEVANCE.get(t.getName());
		return ret == null ? -1 : ret.intValue();
	}

	/**
	 * Rules and operations are checked before functions, so a signature reporting both goes to
	 * OPERATIONS_AND_RULES; everything else goes to ALL.
	 */
	public static String getContextId(Signature sig) {
		if (sig.isRuleOrOperation()) {
			return TemplateSet.OPERATIONS_AND_RULES.getContextId();
		} else if (sig.isFunction()) {
			return TemplateSet.FUNCTIONS.getContextId();
		} else {
			return TemplateSet.ALL.getContextId();
		}
	}

	/**
	 * Puts a branch separator on one side: addBar("a : b", true) gives "a : b |" and addBar("a :
	 * b", false) gives "| a : b". The += only changes the local parameter.
	 */
	private static String addBar(String text, boolean right) {
		return right ? text += " |" : "| " + text;
	}

	/**
	 * Creates the seldom S:s
	 */
	public static Template combineSplitNode(Style st, Selector sel, boolean right) {
		return
			newTemplate(
				Signature.forString("compSplitNode;hh").hide(),
				addBar("${"+getExpandedSelectorString(st.getCGAEnvironment(), sel)+"} : ${"+NOP_SHAPE+"}", right),
				addBar(sel.getDefaultSelector() + COLON_SEP + getNOPShape(st), right),
				SELECTOR + " : " + OPERATIONS);
	}

	/**
	 * Creates the seldom S:s
	 */
	public static Template combineSplitNodeCombine(Style st, Selector sel, boolean right) {
		return
			newTemplate(Signature.forString("compSplitNodeComb;hh").hide(),
				addBar("${"+getExpandedSelectorString(st.getCGAEnvironment(), sel)+"} = ${"+NOP_SHAPE+"}", right),
				addBar(sel.getDefaultSelector() + " = " + getNOPShape(st), right),
				SELECTOR + " = " + OPERATIONS);
	}

	/**
	 * Creates the seldom S:s
	 */
	public static Template splitNode(Style st, boolean right) {
		return
			newTemplate(Signature.forString("splitNode;hh").hide(),
					addBar("${"+SPLIT_SZ+"} : ${"+NOP_SHAPE+"}", right),
					addBar("~1 : " + getNOPShape(st), right),
					"~1 : "+OPERATIONS);
	}

	/**
	 * Creates the seldom S:s
	 */
	public static Template repSplitNode(Style st, boolean right) {
		return
			newTemplate(Signature.forString("repSplitNode;hh").hide(),
				addBar("{ ${"+SPLIT_SZ+"} : ${"+NOP_SHAPE+"} }*", right),
				addBar("{~1 : " + getNOPShape(st), right) + "}*",
				"{ ~1 : " + OPERATIONS + "}*");
	}

	/**
	 * Case branch under a hidden signature placed on the branching menu path. The invocation
	 * starts on a new indented line with "case false:", followed by a fresh "CaseShape" name when
	 * type is SHAPE, or otherwise the type's default value.
	 */
	public static Template caseTemplate(Style st, CGAType type) {
		return newTemplate(
				Signature.forString("," + Signature.BRANCHING_PATH[0] + ",case;")
						.hide(), "case ${" + CONDITION + "} : ${" + CASE_BODY
						+ "} ",
				"\n\tcase false:" + getCaseShapeOrValue(st, type),
				"case condition : " + OPERATIONS);
	}

	/**
	 * Probability branch; the invocation starts with "0%:", and the definition "% : operations" is
	 * not matched by isConditional.
	 */
	public static Template casePTemplate(Style st, CGAType type) {
		return newTemplate(
				Signature.forString("," + Signature.BRANCHING_PATH[0] + ",p;")
						.hide(), "${" + PROBABILITY + "}% : ${" + CASE_BODY
						+ "} ", "\n\t0%:" + getCaseShapeOrValue(st, type), "%" + " : " + OPERATIONS);
	}

	/**
	 * Case branch whose pattern ends with an else line; the definition ends in " else :", which
	 * isConditional detects.
	 */
	public static Template caseElseTemplate(Style st, CGAType type) {
		return newTemplate(
				Signature.forString("," + Signature.BRANCHING_PATH[0] + ",case;")
						.hide(), "case ${" + CONDITION + "} : ${" + CASE_BODY
						+ "}\n\telse :", "\n\t" + "case false:"
						+ getCaseShapeOrValue(st, type), "case condition"
						+ " : " + OPERATIONS + " else :");
	}

	/**
	 * Probability branch followed by an else line, for example "p% : body" then "else :".
	 */
	public static Template casePElseTemplate(Style st, CGAType type) {
		return newTemplate(
				Signature.forString("," + Signature.BRANCHING_PATH[0] + ",p;")
						.hide(), "${" + PROBABILITY + "}% : ${" + CASE_BODY
						+ "}\n\telse :", "\n\t" + "0%:"
						+ getCaseShapeOrValue(st, type), "%" + " : "
						+ OPERATIONS + " else :");
	}

	/**
	 * Builds one parameter placeholder. A parameter with an identifier constraint becomes an
	 * "enum" variable whose default value is swapped into the first position: values [a, b, c]
	 * with default c become [c, b, a]. All other parameters become "${name:type}".
	 */
	private static String argPattern(Signature sig, int i) {
		CGAType type = sig.getParamType(i);
		if (ConstraintInvocation.isConstraintIdentifier(sig.getParamConstraints().get(i))) {
			String[] vals = sig.getParamConstraints().get(i).toArray(new String[sig.getParamConstraints().get(i).size()]);
			String deflt = sig.getParamConstraints().getDefaultValueString(i);
			for (int j = 0; j < vals.length; j++) {
				if (vals[j].equals(deflt)) {
					String t = vals[0];
					vals[0] = deflt;
					vals[j] = t;
					break;
				}
			}
			return "${" + sig.getParamName(i) + ":" + "enum" + TextUtilities.toString("("
					, ",", ")", vals, 0) + "}";
		}
		return "${" + sig.getParamName(i) + ":" + type + "}";
	}

	/**
	 * Linear search of the built-in operations; the first match by name and parameter count wins.
	 * When nothing matches, it throws NoSuchElementException with a message such as "[:0".
	 */
	private static Signature getOperationSignature(ICGAEnvironment env, String name, int paramCount) {
		for (Signature sig : env.getBuiltinOperations()) {
			if (sig.matchesNameAndParamCount(name, paramCount)) {
				return sig;
			}
		}
		throw new NoSuchElementException(name+":"+paramCount);
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template split(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.SPLIT.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + SPLIT_SZ + "} : " + ops + " }",
			sig.getName() + "(" + paramVals(sig) + ") { ~1 : " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { size : " + ops + " }");
	}

	/**
	 * Same as split, but uses the SPLIT2 signature.
	 */
	public static Template split2(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.SPLIT2.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + SPLIT_SZ + "} : " + ops + " }",
			sig.getName() + "(" + paramVals(sig) + ") { ~1 : " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { size : " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template splitAndSetbackPerimeter(Invocation s, Selector selector) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = selector.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig, 2) + ") { ${length:float} : ${depth:float} : " + ops + " } { remainder : " + ops + " }",
			sig.getName() + "(" + paramVals(sig, 2) + ") { ~1 : 1 : " + ops + " } { remainder : " + ops + " }",
			sig.getName() + "(" + paramNames(sig, 2) + ") { length : depth : " + ops + " } { remainder : " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template splitSurface(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.SPLIT_SURF.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + SPLIT_SZ + "} : " + ops + " }",
			sig.getName() + "(" + paramVals(sig) + ") { ~1 : " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { size : " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template compSplit(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.COMP.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + getExpandedSelectorString(env, Selector.COMP) + " } : ${" + ops + "}",
			sig.getName() + "(" + paramVals(sig) + ") { " + Selector.COMP.getDefaultSelector() + " : " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { " + SELECTOR + " : " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template scatter3(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.SCATTER.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + ops + "}",
			sig.getName() + "(" + paramVals(sig) + ") { " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template scatter5(Invocation s) {
		ICGAEnvironment env =  (ICGAEnvironment) s.getCGAEnvironment();
		String ops = s.getFullText();
		Signature sig = Selector.SCATTER2.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + ops + " }",
			sig.getName() + "(" + paramVals(sig) + ") { " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { " + ops + " }");
	}

	/**
	 * Creates the commonly used S:s
	 */
	public static Template setback(Invocation s, Selector selector) {
		String ops = s.getFullText();
		Signature sig = selector.getSignature((ICGAEnvironment) s.getCGAEnvironment());
		return newTemplate(
			sig,
			sig.getName() + "(" + paramVars(sig) + ") { ${" + getExpandedSelectorString(s.getCGAEnvironment(), selector) + " } : ${" + ops + "}",
			sig.getName() + "(" + paramVals(sig) + ") { " + selector.getDefaultSelector() + " : " + ops + " }",
			sig.getName() + "(" + paramNames(sig) + ") { " + SELECTOR + " : " + ops + " }");
	}

	/**
	 * Creates a template for attribute setter S:s
	 */
	public static Template set(ICGAEnvironment env, Selector selector) {
		CGAType type = CGAType.UNKNOWN;
		switch (selector) {
		case SET_B:
			type = CGAType.BOOL;
			break;
		case SET_F:
			type = CGAType.FLOAT;
			break;
		case SET_S:
			type = CGAType.STR;
			break;
		case SET_BA:
			type = CGAType.BOOLA;
			break;
		case SET_FA:
			type = CGAType.FLOATA;
			break;
		case SET_SA:
			type = CGAType.STRA;
			break;
		default:
			break;
		}
		Signature sig = selector.getSignature(env);
		return newTemplate(
			sig,
			sig.getName() + "(${"+sig.getParamName(0)+"}" + COMMA_SEP + "${"+sig.getParamName(1)+":"+type+"})",
			sig.getName() + "(" + selector.getDefaultSelector() + COMMA_SEP + type.getDefaultValueString() + ")",
			sig.getName() + "(" + paramNames(sig, 0) + ")");
	}

	/**
	 * Adds nothing unless the style's environment is an ICGAEnvironment. The selector choices come
	 * from COMP whatever sel is.
	 */
	private static void addComp(Style st, Selector sel) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			ICGAEnvironment env = (ICGAEnvironment) st.getCGAEnvironment();
			Signature signature = sel.getSignature(env);
			addTemplate(SPECIAL_TEMPLATES,
				signature,
				signature.getName() + "(" + paramVars(signature) + ") { ${" + getExpandedSelectorString(env
						, Selector.COMP) + "} : ${" + NOP_SHAPE + "} }",
				signature.getName() + "(" + paramVals(signature) + ") { " + Selector.COMP.getDefaultSelector() + " : " + getNOPShape(st) + " }",
				signature.getName() + "(" + paramNames(signature) + ") { " + SELECTOR + " : " + OPERATIONS + " }");
		}
	}

	/**
	 * Split form "{ size : shape }"; the invocation uses "~1" and a fresh "Shape" name.
	 */
	private static void addSplit(Style st, Selector sel) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			Signature signature = sel.getSignature((ICGAEnvironment) st.getCGAEnvironment());
			addTemplate(SPECIAL_TEMPLATES,
					signature,
					signature.getName() + "(" + paramVars(signature) + ") { ${" + SPLIT_SZ + "} : ${" + NOP_SHAPE + "} }",
					signature.getName() + "(" + paramVals(signature) + ") { ~1 : " + getNOPShape(st) + " }",
					signature.getName() + "(" + paramNames(signature) + ") { size : " + OPERATIONS + " }");
		}
	}

	/**
	 * Drops two parameters, like splitAndSetbackPerimeter, but uses shape placeholders in place of
	 * invocation text.
	 */
	private static void addSplit2(Style st, Selector sel) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			Signature signature = sel.getSignature((ICGAEnvironment) st.getCGAEnvironment());
			addTemplate(SPECIAL_TEMPLATES,
					signature,
					signature.getName() + "(" + paramVars(signature, 2) + ") { ${length:float} : ${depth:float} : ${" + NOP_SHAPE + "} } { remainder : ${" + NOP_SHAPE + "} }",
					signature.getName() + "(" + paramVals(signature, 2) + ") { ~1 : 1 : " + getNOPShape(st) + " } { remainder : "
									+ getNOPShape(st) + " }",
					signature.getName() + "(" + paramNames(signature, 2) + ") { length : depth : " + OPERATIONS + " } { remainder : "
									+ OPERATIONS + " }");
		}
	}

	/**
	 * Scatter form whose body is a single shape placeholder.
	 */
	private static void addScatter(Style st, Selector sel) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			Signature signature = sel.getSignature((ICGAEnvironment) st.getCGAEnvironment());
			addTemplate(SPECIAL_TEMPLATES,
					signature,
					signature.getName() + "(" + paramVars(signature) + ") { ${" + NOP_SHAPE + "} }",
					signature.getName() + "(" + paramVals(signature) + ") { " + getNOPShape(st) + " }",
					signature.getName() + "(" + paramNames(signature) + ") { " + OPERATIONS + " }");
		}
	}

	/**
	 * Selector branch plus a "remainder" branch, each with its own shape placeholder, for setback
	 * and shape-selector operations.
	 */
	private static void addRemainder(Style st, Selector sel) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			ICGAEnvironment env = (ICGAEnvironment) st.getCGAEnvironment();
			Signature signature = sel.getSignature(env);
			addTemplate(SPECIAL_TEMPLATES,
					signature,
					signature.getName() + "(" + paramVars(signature) + ") { ${" + getExpandedSelectorString(env, sel) + "} : ${" + NOP_SHAPE + "}" +
										" | remainder : ${" + NOP_SHAPE + "} }",
					signature.getName() + "(" + paramVals(signature) + ") { " + sel.getDefaultSelector() + " : " + getNOPShape(st) + " | remainder : "
									+ getNOPShape(st) + " }",
					signature.getName() + "(" + paramNames(signature) + ") { " + SELECTOR + " : " + OPERATIONS + " | remainder : "
									+ OPERATIONS + " }");
		}
	}

	/**
	 * Fills the cache only while it is empty and the style's environment is an ICGAEnvironment;
	 * otherwise nothing is cached and a later call tries again. The fresh "Shape" names in the
	 * cached invocations come from the first style used, and later styles reuse them. Each call
	 * copies the cache into the caller's sorted set, whose comparator decides which equal
	 * templates are kept.
	 */
	public static void addSpecialTemplates(Style st, SortedSet<Template> specialTemplates) {
		if (SPECIAL_TEMPLATES.isEmpty()) {
			if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
				// extract shape op templates
				addComp(st, Selector.COMP);
				addSplit(st, Selector.SPLIT);
				addSplit(st, Selector.SPLIT2);
				addSplit(st, Selector.SPLIT_SURF);
				addSplit(st, Selector.SPLIT_AREA_1);
				addSplit(st, Selector.SPLIT_AREA_2);
				addSplit2(st, Selector.SPLIT_SETB_1);
				addSplit2(st, Selector.SPLIT_SETB_2);
				addScatter(st, Selector.SCATTER);
				addScatter(st, Selector.SCATTER2);
				addRemainder(st, Selector.SETBACK_F);
				addRemainder(st, Selector.SETBACK_FF);
				addRemainder(st, Selector.SETBACK_P);
				addRemainder(st, Selector.SETBACK_PF);
				addRemainder(st, Selector.SETBACK_AREA_F);
				addRemainder(st, Selector.SETBACK_AREA_FF);
				addRemainder(st, Selector.SETBACK_AREA_FP);
				addRemainder(st, Selector.SETBACK_AREA_FPF);
				addRemainder(st, Selector.SETBACK_AREA_FPP);
				addRemainder(st, Selector.SETBACK_AREA_FPPF);
				addRemainder(st, Selector.SETBACK_PER_EDGE);
				addRemainder(st, Selector.SHAPEL);
				addRemainder(st, Selector.SHAPEU);
				addRemainder(st, Selector.SHAPEO);
				addRemainder(st, Selector.INNERRECTANGLE);
				ICGAEnvironment env = (ICGAEnvironment) st.getCGAEnvironment();
				// extract set statements
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_B));
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_F));
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_S));
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_BA));
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_FA));
				SPECIAL_TEMPLATES.add(set(env, Selector.SET_SA));
				// extract insert template
				Signature sig = getOperationSignature(env, "[", 0);
				sig.setPath(Signature.BRANCHING_PATH);
				addTemplate(SPECIAL_TEMPLATES, sig, "[ ${" + NOP_SHAPE + "} ]", "[ " + getNOPShape(st) + " ]", "[ " + OPERATIONS + " ]");
			} 
		}
		// Copies the cached templates on every call, including calls where the cache was just
		// built.
		CollectionUtilities.addAll(specialTemplates, SPECIAL_TEMPLATES);
	}
	
	/**
	 * Builds a comp function template whose body is an expression of the element type; the
	 * invocation uses that type's default value. The result goes straight into the caller's set
	 * and is not cached.
	 */
	public static void addCompFunctionTemplate(ICGAEnvironment env, SortedSet<Template> specialTemplates, Selector sel, CGAType type) {
		Signature signature = sel.getSignature(env);
		addTemplate(specialTemplates,
			signature,
			signature.getName() + "(" + paramVars(signature) + ") { ${" + getExpandedSelectorString(env, sel) + "} : ${ " + EXPRESSION + " : " + type + "} }",
			signature.getName() + "(" + paramVals(signature) + ") { " + sel.getDefaultSelector() + " : " + type.getDefaultValueString() + " }",
			signature.getName() + "(" + paramNames(signature) + ") { " + SELECTOR + " : " + EXPRESSION + " }");
	}

	/**
	 * Maps an array type to its comp selector and element type, for example FLOATA to F_COMP with
	 * FLOAT; any other type adds nothing.
	 */
	public static void addSpecialFunctionTemplates(Style st, SortedSet<Template> specialTemplates, CGAType type) {
		if (st.getCGAEnvironment() instanceof ICGAEnvironment) {
			ICGAEnvironment env = (ICGAEnvironment) st.getCGAEnvironment();
			switch (type) {
			case BOOLA:
				addCompFunctionTemplate(env, specialTemplates, Selector.B_COMP, CGAType.BOOL);
				break;
			case FLOATA:
				addCompFunctionTemplate(env, specialTemplates, Selector.F_COMP, CGAType.FLOAT);
				break;
			case STRA:
				addCompFunctionTemplate(env, specialTemplates, Selector.S_COMP, CGAType.STR);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds the template to the given collection, which may be the shared cache or a caller's set.
	 */
	private static void addTemplate(Collection<Template> result, Signature sig, String pattern, String invocation, String definition) {
		result.add(newTemplate(sig, pattern, invocation, definition));
	}

	/**
	 * Drops the last parameter; for parameters (a, b, c) it returns "a, b".
	 */
	private static String paramNames(Signature signature) {
		return paramNames(signature, 1);
	}

	/**
	 * Joins the first count-minus-del parameter names with ", "; when del is at least the count it
	 * returns "".
	 */
	private static String paramNames(Signature signature, int del) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < signature.getParamCount() - del; i++) {
			if (i != 0) {
				buf.append(COMMA_SEP);
			}
			buf.append(signature.getParamName(i));
		}
		return buf.toString();
	}

	/**
	 * Placeholder counterpart of paramNames, dropping the last parameter.
	 */
	private static String paramVars(Signature signature) {
		return paramVars(signature, 1);
	}

	/**
	 * Same loop as paramNames, but each entry comes from argPattern.
	 */
	private static String paramVars(Signature signature, int del) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < signature.getParamCount() - del; i++) {
			if (i != 0) {
				buf.append(COMMA_SEP);
			}
			buf.append(argPattern(signature, i));
		}
		return buf.toString();
	}

	/**
	 * Default-value counterpart of paramNames, dropping the last parameter.
	 */
	private static String paramVals(Signature signature) {
		return paramVals(signature, 1);
	}

	/**
	 * Same loop, but each entry is the parameter's default value string, as used in invocation
	 * strings.
	 */
	private static String paramVals(Signature signature, int del) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < signature.getParamCount() - del; i++) {
			if (i != 0) {
				buf.append(COMMA_SEP);
			}
			buf.append(signature.getParamDefaultValueString(i));
		}
		return buf.toString();
	}

	/**
	 * Strips placeholder markers: a '$' and the character after it are skipped, and the next '}'
	 * is dropped, so "${x:T} + ${y:T}" becomes "x:T + y:T". A '}' outside a placeholder is kept.
	 */
	private static StringBuilder removeMarkers(StringBuilder pattern) {
		StringBuilder ret = new StringBuilder();
		boolean in_ph = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '$') {
				in_ph = true;
				++i;
			} else if (in_ph && c == '}') {
				in_ph = false;
			} else {
				ret.append(c);
			}
		}
		return ret;
	}

	/**
	 * Lazily created template store; the Handle is both its holder and its lock.
	 */
	private final static Handle<TemplateStore> tStore = new Handle<TemplateStore>();
	
	/**
	 * On first use, creates a contributed store backed by the plugin's preference store under
	 * TEMPLATES_KEY and loads it. A load IOException is only logged, and the store is returned
	 * anyway.
	 */
	private static TemplateStore getTemplateStore() {
		synchronized(tStore) {
			if (tStore.ref == null) {
				tStore.ref = new ContributionTemplateStore(getContextTypeRegistry(), Activator.getDefault().getPreferenceStore(),TEMPLATES_KEY);
				try {
					tStore.ref.load();
				} catch (IOException e) {
					log.severeNoDialog(e);
				}
			}
			return tStore.ref;
		}
	}
	
	private final static Handle<ContributionContextTypeRegistry> tRegistry = new Handle<ContributionContextTypeRegistry>();
	
	/**
	 * Registers one context type for each TemplateSet value on first use, so every context id used
	 * by the templates resolves.
	 */
	public static ContextTypeRegistry getContextTypeRegistry() {
		synchronized(tRegistry) {
			if (tRegistry.ref == null) {
				tRegistry.ref = new ContributionContextTypeRegistry();
				for (TemplateSet val : TemplateSet.values()) {
					tRegistry.ref.addContextType(val.getContextId());
				}
			}
			return tRegistry.ref;
		}
	}

	/**
	 * Uses a shared context that never evaluates templates and only serves resolution.
	 */
	public static String toInvocationString(Template templ) {
		if (DEFAULT_CTX == null) {
			DEFAULT_CTX = new TemplateContext(getDefaultCTYPE()) {

				@Override
				public TemplateBuffer evaluate(Template template) throws BadLocationException, TemplateException {
					return null;
				}

				@Override
				public boolean canEvaluate(Template template) {
					return false;
				}
				
			};
		}
		return toInvocationString(templ, DEFAULT_CTX);
	}

	/**
	 * Translates the template. Legacy mode is turned on for CGA variables during resolution and
	 * off afterwards. Each non-enum variable is first given the special value for its name, if
	 * Signature has one, or else the default of the CGA type matching its type text. Enum and
	 * unmatched variables are left to the resolvers. Any Throwable is logged, and the template
	 * name is returned in place of the invocation.
	 */
	public static String toInvocationString(Template templ, TemplateContext ctx) {
		try {
			TemplateBuffer b = new CGATemplateTranslator().translate(templ);
			for (TemplateVariable var : b.getVariables()) {
				if (var instanceof CGATemplateVariable) {
					((CGATemplateVariable)var).setLegacyMode(true);
				}
				if (!var.getType().equals("enum")) {
					String special = Signature.getSpecialValueString(var.getName());
					if (special != null) {
						var.setValue(special);
						continue;
					}
					if (CGAType.STR.toString().equals(var.getType())) {
						var.setValue(CGAType.STR.getDefaultValueString());
						continue;
					}
					if (CGAType.FLOAT.toString().equals(var.getType())) {
						var.setValue(CGAType.FLOAT.getDefaultValueString());
						continue;
					}
					if (CGAType.BOOL.toString().equals(var.getType())) {
						var.setValue(CGAType.BOOL.getDefaultValueString());
						continue;
					}
					if (CGAType.STRA.toString().equals(var.getType())) {
						var.setValue(CGAType.STRA.getDefaultValueString());
						continue;
					}
					if (CGAType.FLOATA.toString().equals(var.getType())) {
						var.setValue(CGAType.FLOATA.getDefaultValueString());
						continue;
					}
					if (CGAType.BOOLA.toString().equals(var.getType())) {
						var.setValue(CGAType.BOOLA.getDefaultValueString());
						continue;
					}
				}
			}
			getDefaultCTYPE().resolve(b, ctx);
			for (TemplateVariable var : b.getVariables()) {
				if (var instanceof CGATemplateVariable) {
					((CGATemplateVariable)var).setLegacyMode(false);
				}
			}
			return b.getString();
		} catch (Throwable e) {
			log.warning(e);
			return templ.getName();
		}
	}

	/**
	 * Cuts the name at the first '(' and then at the first space: "split(x) { ... }" gives "split"
	 * and "a + b" gives "a". That key is then looked up in the image table.
	 */
	private static String getImageKey(Template t) {
		String key = t.getName();
		int f = key.indexOf('(');
		if (f >= 0) {
			key = key.substring(0, f);
		}
		f = key.indexOf(' ');
		if (f >= 0) {
			key = key.substring(0, f);
		}
		return IImageKeys.NAME2IMG.get(key);
	}

	/**
	 * With no image for the name, rule and operation contexts fall back to "currentRule" and all
	 * others to "f".
	 */
	public static Image getImage(Template t) {
		String key = getImageKey(t);
		if (key == null) {
			key = TemplateSet.isRuleOrOperation(t.getContextTypeId()) ? "currentRule" : "f";
		}
		return SignatureEx.getImage(key);
	}

	/**
	 * Returns null when there is no name-specific image; unlike getImage, it has no fallback.
	 */
	public static ImageDescriptor getImageDescriptor(Template t) {
		return getImageKey(t) == null ? null : SignatureEx.getImageDescriptor(getImageKey(t));
	}

	/**
	 * Unknown templates get the shared empty array, never null.
	 */
	public static String[] getMenuPath(Template t) {
		String[] ret = TEMPLATE2PATH.get(t.getName());
		return ret == null ? ClassUtilities.EMPTY_StringA : ret;
	}

	/**
	 * A description starting with "/" is read as a menu path. The last segment becomes the new
	 * description, and the segments between the first and the last become the menu path. If the
	 * split yields ["", "Split", "Mine"], the description becomes "Mine" and the path ["Split"].
	 * The store's template objects are changed in place.
	 */
	public static Template[] getSnippets(String ctxId) {
		Template[] templates = getTemplateStore().getTemplates(ctxId);
		for (Template t : templates) {
			if (t.getDescription().startsWith("/")) {
				String[] path = TextUtilities.split(t.getDescription(), '/');
				t.setDescription(path[path.length-1]);
				String[] path2 = new String[path.length-2];
				for (int j = 1; j < path.length-1; j++) {
					path2[j-1] = path[j];
				}
				CGATemplates.addTemplateMenuPath(t, path2);
			}
		}
		return templates; 
	}

	/**
	 * Selector table from the bytecode backend, indexed by Selector ordinal and loaded on first
	 * need.
	 */
	private static final Handle<String[][]> SELECTORS = new Handle<String[][]>();
	
	/**
	 * Casts to CGAFunctionEnvironment, so any other environment type raises ClassCastException.
	 */
	public static String getExpandedSelectorString(ICGAEnvironment env, Selector sel) {
		return getExpandedSelectorString((CGAFunctionEnvironment)env, sel);
	}

	/**
	 * For a talmetra CGAEnvironment, its own selector list is used, giving "selector" when the
	 * list is empty or "selector:enum(...)" otherwise. Other environments use the backend row at
	 * the selector's ordinal, where the emptiness test is on the whole table, not the row. Both
	 * branches run under the SELECTORS lock.
	 */
	public static String getExpandedSelectorString(CGAFunctionEnvironment env, Selector sel) {
		synchronized (SELECTORS) {
			if (env instanceof com.talmetra.lang.cga.CGAEnvironment) {
				String[] vals = ((com.talmetra.lang.cga.CGAEnvironment)env).getSelectors(sel);
				return SELECTOR + (vals.length == 0 ? "" : ":enum" + TextUtilities.toString("(", ",", ")", vals, 0));
			}
			if (SELECTORS.ref == null) {
				SELECTORS.ref = ByteCodeBackend.getBackend(Builtins.class).selectors;
			}
			return SELECTOR + (SELECTORS.ref.length == 0 ? "" : ":enum" + TextUtilities.toString("(", ",", ")", SELECTORS.ref[sel.ordinal()], 0));
		}
	}

	/**
	 * Matches the definitions of the case and else templates: "case condition : operations" and "%
	 * : operations else :" match, but "% : operations" does not.
	 */
	public static boolean isConditional(String text) {
		return text.contains("else :") || text.contains("case condition :");
	}

	/**
	 * The style supplies a name based on "Shape" that does not clash with its existing names.
	 */
	public static String getNOPShape(Style style) {
		return style.makeUniqueCGAName("Shape");
	}

	/**
	 * Shape-typed branches get a fresh "CaseShape" name; other types get their default value text.
	 */
	public static String getCaseShapeOrValue(Style st, CGAType type) {
		return type == CGAType.SHAPE ? st.makeUniqueCGAName("CaseShape") : type.getDefaultValueString();
	}

	/**
	 * Compares names only, so a sorted set using this comparator keeps one template per name, such
	 * as one of the two FILE annotations.
	 */
	public static final Comparator<Template> TEMPLATE_CMP = new Comparator<Template>() {
		@Override
		public int compare(Template o1, Template o2) {
			return o1.getName().compareTo(o2.getName());
		}
	};

	/**
	 * Returns the shared static array itself, so a caller that changes an element changes it for
	 * every later caller.
	 */
	public static Template[] annotations() {
		return ANNOT_TEMPLATES;
	}

}
