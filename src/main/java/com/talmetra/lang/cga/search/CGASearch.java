/*
 * Searches CGA sources for references to a referent, explicit style declarations, and declarations
 * nothing uses, covering a file's function environment and its dependent files from the global
 * build state. search dispatches on a CGASearchQuery.Search kind and adds FileMatch entries to a
 * CGASearchResult. The private findAllReferences either collects every match or, given null
 * results, stops at the first hit, which the unused-declaration search uses as an existence test.
 * getLocalValuesAttrs gathers attribute names that enum-range annotations name as values sources,
 * so those attributes are not reported as unused. The getExplictStyle overloads extract the style
 * prefix from a node's tree text.
 */
package com.talmetra.lang.cga.search;

import com.esri.lang.cga.CGAFunctionEnvironment;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ICGANode;
import com.esri.lang.cga.ast.IReferent;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.ITypedReferent;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.Reference;
import com.esri.lang.cga.ast.RuleInstance;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.I18N;
import com.talmetra.lang.cga.NodeUtilities;
import com.talmetra.lang.cga.parser.TreeUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.rcp.ISingleton;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;

public class CGASearch implements ISingleton {

	private final static Log log = Activator.getDefault().log;

	/**
	 * Eagerly created shared instance returned by getDefault.
	 */
	private static CGASearch cgaSearch = new CGASearch();

	public static CGASearch getDefault() {
		return cgaSearch;
	}

	/**
	 * Recursively scan for CGA files in source directories.
	 */
	public Collection<XFile> findAllCGAFiles(IResource resource,
			Set<XFile> results) {
		// Only files with the cga extension are added; since results is a set, a file reached
		// twice is kept once.
		if (resource instanceof IFile && TextUtilities.hasFileExtension(resource, "cga")) {
			results.add(XFile.get(resource));
		} else if (resource instanceof IContainer) {
			// A failure while listing a container is logged and skips only that container; its
			// siblings are still scanned.
			try {
				for (IResource member : WorkspaceResources
						.members((IContainer) resource)) {
					findAllCGAFiles(member, results);
				}
			} catch (Throwable e) {
				log.warning(e);
			}
		}
		// Returns the caller's own set, so results can accumulate across several calls.
		return results;
	}

	/**
	 * Scans the environment of the given referent and all dependent files for
	 * references to it.
	 * 
	 * @return collection of references.
	 */
	public Collection<Reference<?>> findAllReferences(IReferent referent,
			IProgressMonitor monitor) {
		// A null monitor is replaced so the code below needs no null checks.
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		/* Search function environment first */
		TreeSet<Reference<?>> results = new TreeSet<Reference<?>>();
		// Progress uses one unit for the referent's own environment plus one per dependent file;
		// for example, three dependents give four units.
		Set<XFile> dependentFiles = CGAGlobalBuildState.getDefault()
				.addDependentFiles(referent.getReferringFile(),
						new HashSet<XFile>());
		monitor.beginTask(I18N.SCANNINGE_DEPENDENCIES_.value(),
				dependentFiles.size() + 1);
		try {
			findAllReferences(referent.getCGAEnvironment(), referent, results);
			monitor.worked(1);

			/* Search dependent function environments */
			for (XFile dependentFile : dependentFiles) {
				// A failure in one dependent environment is printed and skipped; the remaining
				// dependents are still searched.
				try {
					findAllReferences(CGAGlobalBuildState.getDefault()
							.getCGAEnvironment(dependentFile), referent,
							results);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Cancellation is checked after each dependent, and the references found so far
				// are still returned.
				if (monitor.isCanceled()) {
					break;
				}
				monitor.worked(1);
			}
		} catch (Throwable e) {
			// Any other failure is logged and partial results are returned; the finally block
			// always ends the monitor task.
			log.warning(e);
		} finally {
			monitor.done();
		}
		// The TreeSet orders references by their natural ordering and drops any that compare
		// equal.
		return results;
	}

	/**
	 * Searches the environment for references to the referent and adds them
	 * to results. With null results, returns as soon as one is found.
	 * 
	 * @return whether a reference was found.
	 */
	private static boolean findAllReferences(CGAFunctionEnvironment environment,
			IReferent referent, SortedSet<Reference<?>> results) {
		// Invocations are always checked; other references count only when their compilation
		// unit's file equals their referring file.
		for (Reference<?> reference : environment.getNodes(Reference.class)) {
			if ((reference instanceof Invocation || reference
					.getCompilationUnit().getFile()
					.equals(reference.getReferringFile()))
					&& reference.refersTo(referent)) {
				if (results == null) {
					return true;
				}
				results.add(reference);
			}
		}
		// A style counts as a reference only when the referent is a StyleDecl and the style refers
		// to that declaration's style.
		for (Style style : environment.getStyles()) {
			if (referent instanceof StyleDecl
					&& style.refersTo(((StyleDecl) referent).getStyle())) {
				if (results == null) {
					return true;
				}
				results.add(style);
			}
		}
		// With a results set, this returns true whenever the set is non-empty, including entries
		// added by earlier calls.
		return results == null ? false : !results.isEmpty();
	}

	/**
	 * Maps each attribute name that an enum-range annotation names as its values attribute to the
	 * non-array return types of the annotated definitions. Local names are used as written. Names
	 * from dependents must be qualified and must resolve through an import defined by this
	 * environment's file; the key is the part after the last dot, so "lib.colors" becomes
	 * "colors".
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Set<ITypedNode.CGAType>> getLocalValuesAttrs(
			CGAFunctionEnvironment environment,
			List<CGAFunctionEnvironment> dependentEnvironments) {
		Map<String, Set<ITypedNode.CGAType>> names = new HashMap<String, Set<ITypedNode.CGAType>>();
		/* Collect local annotated attributes */
		for (Style style : environment.getStyles()) {
			for (Definition definition : (List<Definition>) style
					.getDeclaredDefinitions(31, 21)) {
				// Definitions without any instance contribute nothing.
				DefinitionInstance instance = definition.getAnyInstance();
				if (instance != null) {
					Annotation.EnumRange enumRange = Annotation.getEnumRange(instance,
							instance.getSignature().getReturnType().toType());
					if (enumRange != null && enumRange.valuesAttr != null) {
						// Storing the non-array type lets isValuesAttr match array and scalar
						// forms of the same type.
						names.computeIfAbsent(enumRange.valuesAttr,
								s -> new HashSet<ITypedNode.CGAType>()).add(
								instance.getSignature().getReturnType()
										.toNonArrayType());
					}
				}
			}
		}
		/* Collect dependent annotated attributes */
		for (CGAFunctionEnvironment dependentEnvironment : dependentEnvironments) {
			for (Style style : dependentEnvironment.getStyles()) {
				for (Definition definition : (List<Definition>) style
						.getDeclaredDefinitions(31, 21)) {
					DefinitionInstance instance = definition.getAnyInstance();
					if (instance != null) {
						Annotation.EnumRange enumRange = Annotation.getEnumRange(
								instance, instance.getSignature()
										.getReturnType().toType());
						if (enumRange != null
								&& enumRange.valuesAttr != null) {
							int i = enumRange.valuesAttr.lastIndexOf(CGACommon.DOT);
							// Unqualified values attributes in dependent environments are ignored.
							if (i >= 0) {
								Import _import = dependentEnvironment
										.getImport(enumRange.valuesAttr
												.substring(0, i));
								// Files are compared by identity, not equals.
								if (_import != null && _import.getDefiningFile() == environment.getCompilationUnit().getFile()) {
									names.computeIfAbsent(
											enumRange.valuesAttr
													.substring(i + 1),
											s -> new HashSet<ITypedNode.CGAType>()).add(
											instance.getSignature()
													.getReturnType()
													.toNonArrayType());
								}
							}
						}
					}
				}
			}
		}
		return names;
	}

	/**
	 * Checks whether the node is an attribute named as values attribute with a
	 * matching type.
	 */
	private static boolean isValuesAttr(CGANode node,
			Map<String, Set<ITypedNode.CGAType>> names) {
		// Both the attribute name and its non-array return type must match an entry collected by
		// getLocalValuesAttrs.
		return node instanceof DefinitionInstance
				&& ((DefinitionInstance) node).isAttribute()
				&& names.containsKey(((DefinitionInstance) node).getName())
				&& names.get(((DefinitionInstance) node).getName()).contains(
						((DefinitionInstance) node).getSignature()
								.getReturnType().toNonArrayType());
	}

	/**
	 * The expected scope type depends on the kind: IReferent, Style or CGAFunctionEnvironment. Any
	 * throwable, including a failed cast, becomes an ERROR status; cancellation still returns OK
	 * with partial matches.
	 */
	public IStatus search(CGASearchQuery.Search search, Object scope, CGASearchResult result,
			IProgressMonitor monitor) {
		try {
			switch (search) {
			case REFERENCES:
				for (Reference<?> reference : findAllReferences((IReferent) scope,
						monitor)) {
					// Style references are reported through their declarations, and declarations
					// with a negative start offset are skipped.
					if (reference instanceof Style) {
						for (StyleDecl styleDecl : ((Style) reference)
								.getDeclarations()) {
							if (styleDecl.getRegion().getStart() >= 0) {
								result.addMatch(new FileMatch(styleDecl
										.getRegion()));
							}
						}
					} else if (!(reference.getTreeNode() instanceof TreeUtilities.Synthetic)) {
						// Only references whose tree node is not synthetic reach this match.
						result.addMatch(new FileMatch(reference.getRegion()));
					}
				}
				break;
			case DECLARATIONS:
				// A scope that is not a Style yields no matches.
				if (scope instanceof Style) {
					for (StyleDecl styleDecl : ((Style) scope).getDeclarations()) {
						if (styleDecl.getRegion().getStart() >= 0) {
							result.addMatch(new FileMatch(styleDecl.getRegion()));
						}
					}
					// Non-synthetic definitions are reported only when their tree text carries an
					// explicit style prefix.
					for (Definition definition : (List<Definition>) ((Style) scope)
							.getDeclaredDefinitions(0, 0)) {
						if (definition.isSynthetic()) {
							continue; /* Skip synthetic definition types */
						}
						if (getExplictStyle(definition).length() > 0) {
							result.addMatch(new FileMatch(definition
									.getRegion()));
						}
					}
				}
				break;
			case UNUSED_DECLARATIONS:
				CGAFunctionEnvironment environment = (CGAFunctionEnvironment) scope;
				List<CGAFunctionEnvironment> dependentEnvironments = new ArrayList<CGAFunctionEnvironment>();
				// Dependent environments are loaded once, up front, and reused for every node
				// checked.
				for (XFile file : CGAGlobalBuildState
						.getDefault()
						.addDependentFiles(environment.getCompilationUnit()
								.getReferringFile(), new HashSet<XFile>())) {
					dependentEnvironments.add(CGAGlobalBuildState.getDefault()
							.getCGAEnvironment(file));
				}
				Map<String, Set<ITypedNode.CGAType>> names = getLocalValuesAttrs(
						environment, dependentEnvironments);
				// Only local nodes implementing ITypedReferent are examined.
				for (CGANode node : NodeUtilities
						.getLocalNodes(environment)) {
					if (node instanceof ITypedReferent) {
						if (node instanceof RuleInstance) {
							// Rule instances whose definition name has no dot and that take no
							// parameters are never reported.
							Definition definition = ((RuleInstance) node)
									.getDefinition();
							/*
							 * Skip rules without dots in the name and without
							 * params
							 */
							if ((definition.getName().indexOf('.') < 0)
									&& definition.getParamCount() == 0) {
								continue;
							}
						}
						// Checks the node's own environment first, then each dependent in turn,
						// stopping at the first one that refers to the node.
						boolean used = findAllReferences(((IReferent) node).getCGAEnvironment(),
								(IReferent) node, null);
						if (!used) {
							for (CGAFunctionEnvironment dependentEnvironment : dependentEnvironments) {
								if (used = findAllReferences(dependentEnvironment,
										(IReferent) node, null)) {
									break;
								}
							}
							// An unreferenced attribute is still not reported when it serves as a
							// values attribute.
							if (!used && !isValuesAttr(node, names)) {
								result.addMatch(new FileMatch((CGARegion) node.getFullRegion()));
							}
						}
						// Cancellation is checked only after typed referents, and matches already
						// added remain in the result.
						if (monitor != null && monitor.isCanceled()) {
							break;
						}
					}
				}
			}
			return Status.OK_STATUS;
		} catch (Throwable t) {
			// The status message is the throwable's message, which may be null.
			return new Status(IStatus.ERROR, Activator.ID, t.getMessage());
		}
	}

	/*
	 * Get explicitely set style.
	 */
	public final static String getExplictStyle(ICGANode node) {
		// For a definition, the style is read from the first child of its tree node.
		if (node instanceof Definition) {
			return getExplictStyle(((Definition) node).getTreeNode()
					.getChild(0));
		}
		return getExplictStyle(node.getTreeNode());
	}

	/*
	 * Get explicitely set style.
	 */
	public final static String getExplictStyle(IReferent referent) {
		// A definition instance is resolved to its definition, so both share the same prefix.
		if (referent instanceof DefinitionInstance) {
			return getExplictStyle(((DefinitionInstance) referent)
					.getDefinition());
		}
		return getExplictStyle(referent.getTreeNode());
	}

	/*
	 * Get explicitely set style.
	 */
	public final static String getExplictStyle(Tree tree) {
		// Returns the text up to and including the first STYLE_SEP. If the separator is absent,
		// indexOf gives -1, so substring(0, 0) returns an empty string, which the DECLARATIONS
		// search treats as no explicit style.
		String definitionId = TreeUtilities.stripText(tree);
		return definitionId.substring(0, definitionId.indexOf(CGACommon.STYLE_SEP) + 1);
	}
}
