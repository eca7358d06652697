package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.ui.InputVerifiers;
import org.corebounce.util.TextUtilities;

/**
 * Contains some generic methods to work with the CGANode tree
 */
public class NodeUtilities {

	/**
	 * Attribute slots are allocated once per class load and used to cache one verifier per Style
	 * node.
	 */
	private static final int NAME_VERIFIER = CGANode
			.allocAttribute("nameVerifier"); //$NON-NLS-1$
	private static final int UNIQUE_NAME_VERIFIER = CGANode
			.allocAttribute("uniqueNameVerifier"); //$NON-NLS-1$

	/**
	 * @param ctx
	 * @return verifier, that checks is the name valid CGA id and not conflict
	 *         with anything
	 */
	public static InputVerifiers.AbstractVerifier getUniqueNameVerifier(
			final Style ctx) {
		// Repeated calls for the same Style return the cached instance. The checks read ctx on
		// every isValid call, so later declarations are still seen.
		Object v = ctx.getNodeAttribute(UNIQUE_NAME_VERIFIER);
		if (v == null) {
			v = new InputVerifiers.AbstractVerifier() {
				// Holds the result of the last isValid call. Because the instance is shared
				// through the cache, callers see each other's last message.
				String msg = null;

				public boolean isValid(String input) {
					msg = null;

					// Checks run in order and the first failing one sets the message. A null input
					// throws NullPointerException.
					if (input.length() == 0)
						msg = I18N.NAME_CAN_NOT_BE_EMPTY.value();
					else if (!Style.isCGAname(input))
						msg = I18N.newText_IS_NOT_A_VALID_CGA_NAME
								.value(input);
					else if (Style.getKeywords().contains(input))
						msg = I18N.newText_CONFLICTS_WITH_A_KEYWORD
								.value(input);
					else if (ctx.getBuiltins(9)
							.contains(input))
						msg = I18N.newText_CONFLICTS_WITH_A_BUILTIN_FUNCTION
								.value(input);
					else if (ctx.getDeclaredRules()
							.contains(input))
						msg = I18N.newText_CONFLICTS_WITH_AN_ALREADY_DEFINED_RULE
								.value(input);
					else if (ctx
							.getDeclaredFunctions().contains(input))
						msg = I18N.newText_CONFLICTS_WITH_AN_ALREADY_DEFINED_FUNCTION
								.value(input);
					return msg == null;
				}

				public String getErrorMessage() {
					return msg;
				}

			};
			ctx.putNodeAttribute(UNIQUE_NAME_VERIFIER, v);
		}
		return (InputVerifiers.AbstractVerifier) v;
	}

	/**
	 * @param ctx
	 * @return verifier, that checks is the name valid CGA id and does not
	 *         conflict with a keyword or builtin
	 */
	public static InputVerifiers.AbstractVerifier getNameVerifier(
			final Style ctx) {
		Object v = ctx.getNodeAttribute(NAME_VERIFIER);
		if (v == null) {
			v = new InputVerifiers.AbstractVerifier() {
				String msg = null;

				// Same checks as the unique verifier except the conflicts with declared rules and
				// functions; its cache slot is separate.
				public boolean isValid(String input) {
					msg = null;

					if (input.length() == 0)
						msg = I18N.NAME_CAN_NOT_BE_EMPTY.value();
					else if (!Style.isCGAname(input))
						msg = I18N.newText_IS_NOT_A_VALID_CGA_NAME
								.value(input);
					else if (Style.getKeywords().contains(input))
						msg = I18N.newText_CONFLICTS_WITH_A_KEYWORD
								.value(input);
					else if (ctx.getBuiltins(9)
							.contains(input))
						msg = I18N.newText_CONFLICTS_WITH_A_BUILTIN_FUNCTION
								.value(input);
					return msg == null;
				}

				public String getErrorMessage() {
					return msg;
				}

			};
			ctx.putNodeAttribute(NAME_VERIFIER, v);
		}
		return (InputVerifiers.AbstractVerifier) v;
	}

	/**
	 * @param node
	 * @return String representation of Invocation parameters
	 */
	public static String getParamsText(Invocation node) {
		// With no parameters this returns "" rather than "()".
		if (node.getParams().length == 0)
			return ""; //$NON-NLS-1$

		// 1. normalize text
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		// False only before the first element, so ", " goes before every later one. For params 1
		// and "a" the result is (1, "a").
		boolean afterFirst = false;
		for (ITypedNode val : node.getParams()) {
			if (afterFirst)
				buf.append(", "); //$NON-NLS-1$
			// String literals are re-quoted and escaped so the text reads as source.
			if (val instanceof StrLiteral)
				buf.append('"').append(
						TextUtilities.escapeAsSourceString(((StrLiteral) val)
								.evalStr())).append('"');
			else
				buf.append(val.toString());
			afterFirst = true;
		}
		buf.append(')');
		return buf.toString();
	}

	public static List<DefinitionInstance<?>> getLocalDefinitionsAnyInstances(
			CGAFunctionEnvironment env) {
		final List<DefinitionInstance<?>> defs = new ArrayList<DefinitionInstance<?>>();
		for (Style st : env.getStyles()) {
			// Forward definitions are skipped. Only one instance per definition is taken, and null
			// instances are dropped.
			for (Definition d : st.getDeclaredDefinitions(16, 16)) {
				if (d.isForward())
					continue;

				DefinitionInstance<?> di = d.getAnyInstance();
				if (di != null)
					defs.add(di);
			}
		}
		return defs;
	}

	/**
	 * @param env
	 * @return list of DefinitionInstances or Imports
	 */
	public static List<CGANode> getLocalRootNodes(CGAFunctionEnvironment env) {
		final List<CGANode> roots = new ArrayList<CGANode>();

		// Definition instances always come before imports in the result.
		for (DefinitionInstance<?> i : getLocalDefinitionsAnyInstances(env))
			roots.add(i);

		for (Import imp : env.getLocalImports())
			roots.add(imp);

		return roots;
	}

	/**
	 * Get all local and imported nodes. Tree traversal is done PreOrder.
	 * 
	 * @param env
	 * @return list of all nodes
	 */
	public static List<CGANode> getLocalNodes(CGAFunctionEnvironment env) {
		List<CGANode> nodes = new ArrayList<CGANode>();
		for (CGANode root : getLocalRootNodes(env)) {
			addSubtreeInPreOrder(root, nodes);
		}
		return nodes;
	}

	/**
	 * Get all local and imported nodes. Tree traversal is done PostOrder.
	 * 
	 * @param env
	 * @return list of all nodes
	 */
	public static List<CGANode> getLocalNodesInPostOrder(
			CGAFunctionEnvironment env) {
		List<CGANode> nodes = new ArrayList<CGANode>();
		for (CGANode root : getLocalRootNodes(env)) {
			addSubtreeInPostOrder(root, nodes);
		}
		return nodes;
	}

	/**
	 * Add node subtree into list in PreOrder.
	 * 
	 * @param root
	 * @param list
	 */
	public static void addSubtreeInPreOrder(CGANode root, List<CGANode> list) {
		// A null root adds nothing, and a null child list is treated as a leaf.
		if (root == null)
			return;
		list.add(root);
		if (root.getChildNodes() == null)
			return;
		for (CGANode c : root.getChildNodes())
			addSubtreeInPreOrder(c, list);
	}

	/**
	 * Add node subtree into list in PostOrder.
	 * 
	 * @param root
	 * @param list
	 */
	public static void addSubtreeInPostOrder(CGANode root, List<CGANode> list) {
		if (root == null)
			return;
		if (root.getChildNodes() != null)
			for (CGANode c : root.getChildNodes())
				addSubtreeInPostOrder(c, list);
		list.add(root);
	}

	public static CGANode getRoot(CGANode node) {
		if (node == null)
			return null;
		CGANode p = node.getParentNode();
		// Recursion depth equals the node's depth in the tree.
		return (p == null) ? node : getRoot(p);
	}
}
