/*
 * Builds, caches and hands out editor code templates for CGA functions, grouped by TemplateSet, on
 * top of the base CGA function environment. The constructor pushes a compilation unit, sets up
 * backend data and the default style. getBuiltinTemplates turns builtin backend signatures into
 * templates for a set. getTemplates adds templates from the default style's declared definitions
 * and special function templates to those builtins. Both cache one array per set, except ALL,
 * which is rebuilt on every call. initBackendData clears the typed function slots, and the class
 * also serves as an IWorkbenchAdapter that lists the default style's definitions.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGACompilationUnit;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.ast.SignatureEx;

import java.util.SortedSet;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.util.RegionXFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * CGA function environment.
 */
public class CGAFunctionEnvironment extends com.esri.lang.cga.CGAFunctionEnvironment implements IWorkbenchAdapter {

	/**
	 * Used by the constructor to report any throwable thrown during setup, without a dialog.
	 */
	private final static Log log = Activator.getDefault().log;

	/**
	 * Each constant names a template context; the static helpers below classify context id strings
	 * against these constants.
	 */
	public static enum TemplateSet {
		ALL,
		OPERATIONS_AND_RULES,
		FUNCTIONS,
		BOOL_FUNCTIONS,
		FLOAT_FUNCTIONS,
		STR_FUNCTIONS,
		BOOLA_FUNCTIONS,
		FLOATA_FUNCTIONS,
		STRA_FUNCTIONS,
		SPLIT,
		SPLIT_AREA,
		SPLIT_AND_SETBACK_PERIMETER,
		COMP_SPLIT,
		SETBACK,
		SCATTER,
		SHAPELUO,
		INNERRECTANGLE,
		DEFINITIONS,
		RULES,
		PARAM,
		NONE;

		/**
		 * Derived from the constant name, for example BOOLA_FUNCTIONS gives "cga_boola_functions".
		 */
		private String contextId = "cga_"+name().toLowerCase();

		public String getContextId() {
			return contextId;
		}

		/**
		 * True for OPERATIONS_AND_RULES and the eight split, setback, scatter and similar sets;
		 * the argument is passed to equals, so a null id simply yields false.
		 */
		public static boolean isRuleOrOperation(String contextId) {
			if (OPERATIONS_AND_RULES.getContextId().equals(contextId)
					|| SPLIT.getContextId().equals(contextId)
					|| SPLIT_AREA.getContextId().equals(contextId)
					|| SPLIT_AND_SETBACK_PERIMETER.getContextId().equals(contextId)
					|| COMP_SPLIT.getContextId().equals(contextId)
					|| SHAPELUO.getContextId().equals(contextId)
					|| INNERRECTANGLE.getContextId().equals(contextId)
					|| SCATTER.getContextId().equals(contextId)
					|| SETBACK.getContextId().equals(contextId)) {
				return true;
			}
			return false;
		}

		/**
		 * True for FUNCTIONS and the six typed function sets; ALL, DEFINITIONS, RULES, PARAM and
		 * NONE are neither functions nor rules here.
		 */
		public static boolean isFunction(String contextId) {
			if (FUNCTIONS.getContextId().equals(contextId)
					|| BOOL_FUNCTIONS.getContextId().equals(contextId)
					|| FLOAT_FUNCTIONS.getContextId().equals(contextId)
					|| STR_FUNCTIONS.getContextId().equals(contextId)
					|| BOOLA_FUNCTIONS.getContextId().equals(contextId)
					|| FLOATA_FUNCTIONS.getContextId().equals(contextId)
					|| STRA_FUNCTIONS.getContextId().equals(contextId)) {
				return true;
			}
			return false;
		}

		/**
		 * Same eight constants as isRuleOrOperation minus OPERATIONS_AND_RULES, compared by
		 * identity instead of by context id.
		 */
		public boolean isSpecial() {
			if (this == SPLIT
					|| this == SPLIT_AREA
					|| this == SPLIT_AND_SETBACK_PERIMETER
					|| this == COMP_SPLIT
					|| this == SETBACK
					|| this == SHAPELUO
					|| this == INNERRECTANGLE
					|| this == SCATTER) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Template cache with one slot per TemplateSet, indexed by ordinal, so a new enum constant
	 * gets its own slot. A null slot means it has not been computed yet.
	 */
	final Template[][] TEMPLATES = new Template[TemplateSet.values().length][];

	/**
	 * The builtin templates of each set, cached apart from TEMPLATES, so that no slot of
	 * getTemplates is left with builtins only.
	 */
	final Template[][] BUILTIN_TEMPLATES = new Template[TemplateSet.values().length][];

	CGAFunctionEnvironment(CGABuildState cgaBuildState) {
		// The file resolver gets the project of the build state's file, or null when there is no
		// file; the last argument is true only when the defining file equals the CELib rule file.
		super(new WSCGAFileResolver(cgaBuildState.getFile() == null ? null : cgaBuildState.getFile().getProject()),
				CGAGlobalBuildState.getDefault(),
			CELibProjectNature.getCELibRuleFile().equals(cgaBuildState.getDefiningFile()));
		
		// Any failure in these steps is logged and swallowed, so construction never throws and
		// later steps are skipped after the first failure.
		try {
			importStack.push(new CGACompilationUnit(this, cgaBuildState));
			
			// Zero-length region at the start of the build state's file.
			versionRegion = new RegionXFile(cgaBuildState.getFile(), 0, 0, 0);
			initBackendData(cgaBuildState);
			initDefaultStyle();
		} catch (Throwable t) {
			log.severeNoDialog(t);
		}
	}
		
	@Override
	protected void initBackendData(ICGABuildState cgaBuildState) {
		// commonBackendData is static and shared by every instance, so locking on
		// CGAFunctionBuiltins.class serialises its creation and replacement.
		synchronized (CGAFunctionBuiltins.class) {
			
			// For the CGA library a new backend is always built, and it then becomes the shared
			// one reused by later instances.
			if (isCGALib)
				commonBackendData = null;
				
			if (commonBackendData == null) {
				commonBackendData = ByteCodeBackend.getBackend(CGAFunctionBuiltins.class);
			}
			backendInfo = commonBackendData;
			
			// invalidate cached function templates
			TEMPLATES[TemplateSet.ALL.ordinal()] = null;
			// Clearing these slots makes getTemplates rebuild the typed function sets on the next
			// request; BUILTIN_TEMPLATES and the FUNCTIONS slot keep their cached arrays.
			TEMPLATES[TemplateSet.BOOL_FUNCTIONS.ordinal()] = null;
			TEMPLATES[TemplateSet.FLOAT_FUNCTIONS.ordinal()] = null;
			TEMPLATES[TemplateSet.STR_FUNCTIONS.ordinal()] = null;
			TEMPLATES[TemplateSet.BOOLA_FUNCTIONS.ordinal()] = null;
			TEMPLATES[TemplateSet.FLOATA_FUNCTIONS.ordinal()] = null;
			TEMPLATES[TemplateSet.STRA_FUNCTIONS.ordinal()] = null;
		}
	}
	
	/**
	 * Lazily created inside initBackendData and shared by all environments.
	 */
	private static ByteCodeBackend commonBackendData;
	
	/**
	 * Adds one template per instance whose signature returns exactly the given type, so an
	 * overloaded definition can add several; entries that TEMPLATE_CMP finds equal collapse into
	 * one.
	 */
	protected final static void addInstances(Definition def, CGAType type, SortedSet<Template> templates) {
		for (DefinitionInstance instance : def.getInstances()) {
			if (instance.getSignature().getReturnType() == type) {
				templates.add(CGATemplates.newTemplate(def.getCGAEnvironment(), instance.getSignature()));
			}
		}
	}
	
	/**
	 * Declared definitions and builtins go into the same sorted set, so the final order follows
	 * the comparator, not the order of the two loops.
	 */
	protected final void addFunctions(SortedSet<Template> templates, CGAType type) {
		// declared definitions
		for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
			addInstances(def, type, templates);
		}
		// builtins
		addBuiltinFunctions(templates, type);
	}
	
	protected final void addBuiltinFunctions(SortedSet<Template> templates, CGAType type) {
		for (Signature sig : getBuiltins()) {
			// Skips hidden signatures and non-functions; the return type is compared by identity
			// against the enum constant.
			if (!sig.isHidden() && sig.isFunction() && sig.getReturnType() == type) {
				templates.add(CGATemplates.newTemplate(this, sig));
			}
		}
	}
	
	/**
	 * Maps a value type to its typed function set; any other type gets a new empty array on each
	 * call.
	 */
	public final Template[] getTemplates(CGAType valueType) {
		switch (valueType) {
		case BOOL:
			return getTemplates(TemplateSet.BOOL_FUNCTIONS);
		case FLOAT:
			return getTemplates(TemplateSet.FLOAT_FUNCTIONS);
		case STR:
			return getTemplates(TemplateSet.STR_FUNCTIONS);
		case BOOLA:
			return getTemplates(TemplateSet.BOOLA_FUNCTIONS);
		case FLOATA:
			return getTemplates(TemplateSet.FLOATA_FUNCTIONS);
		case STRA:
			return getTemplates(TemplateSet.STRA_FUNCTIONS);
		default:
			return new Template[0];
		}
	}
	
	protected Template[] getBuiltinTemplates(TemplateSet set) {
		// ALL is rebuilt on every call and never served from the cache. Any other set is computed
		// once and then reused.
		if (BUILTIN_TEMPLATES[set.ordinal()] == null || set == TemplateSet.ALL) {
			// TEMPLATE_CMP keeps the result sorted and drops templates that compare equal.
			final SortedSet<Template> templates = new TreeSet<Template>(CGATemplates.TEMPLATE_CMP);
			
			switch (set) {
			case ALL: {
				// ALL is filled from the FUNCTIONS slot, which is itself computed once and cached.
				CollectionUtilities.addAll(templates, getBuiltinTemplates(TemplateSet.FUNCTIONS));
				break;
			}
			
			// Union of the six typed builtin lists.
			case FUNCTIONS: {
				addBuiltinFunctions(templates, CGAType.BOOL);
				addBuiltinFunctions(templates, CGAType.FLOAT);
				addBuiltinFunctions(templates, CGAType.STR);
				addBuiltinFunctions(templates, CGAType.BOOLA);
				addBuiltinFunctions(templates, CGAType.FLOATA);
				addBuiltinFunctions(templates, CGAType.STRA);
				break;
			}
			
			case BOOL_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.BOOL);
				break;
			}
			case FLOAT_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.FLOAT);
				break;
			}
			case STR_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.STR);
				break;
			}
			case BOOLA_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.BOOLA);
				break;
			}
			case FLOATA_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.FLOATA);
				break;
			}
			case STRA_FUNCTIONS: {
				// builtins
				addBuiltinFunctions(templates, CGAType.STRA);
				break;
			}
			
			// special cases
			case SPLIT: 
			case SPLIT_AREA: 
			case SPLIT_AND_SETBACK_PERIMETER: 
			case COMP_SPLIT:
			case SHAPELUO:
			case INNERRECTANGLE:
			case SCATTER: 
			case SETBACK: 
			case DEFINITIONS: 
			case RULES:
			case NONE:
			case PARAM:
			case OPERATIONS_AND_RULES:
			// These sets have no builtin templates, so they cache an empty array.
			default:				
				break;
			
			} 
				
			// The cached array itself is returned to callers, so every later call for this set
			// yields the same instance.
			BUILTIN_TEMPLATES[set.ordinal()] = templates.toArray(new Template[templates.size()]);
		}
		return BUILTIN_TEMPLATES[set.ordinal()];	
	}
	
	/**
	 * @param set
	 * @return templates for given set.
	 */
	public Template[] getTemplates(TemplateSet set) {
		// Same cache rule as getBuiltinTemplates, in the slots of TEMPLATES.
		if (TEMPLATES[set.ordinal()] == null || set == TemplateSet.ALL) {
			// Same ordering and duplicate rule as in getBuiltinTemplates.
			final SortedSet<Template> templates = new TreeSet<Template>(CGATemplates.TEMPLATE_CMP);
			// builtins
			CollectionUtilities.addAll(templates, getBuiltinTemplates(set));
			
			switch (set) {
			case ALL: {
				// Each typed set is served from its slot when present, so building ALL also fills
				// any empty typed slots as a side effect.
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.BOOL_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.FLOAT_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.STR_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.BOOLA_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.FLOATA_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.STRA_FUNCTIONS));
				break;
			}
			
			// Same content as ALL, but this result is cached in its slot.
			case FUNCTIONS: {
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.BOOL_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.FLOAT_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.STR_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.BOOLA_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.FLOATA_FUNCTIONS));
				CollectionUtilities.addAll(templates, getTemplates(TemplateSet.STRA_FUNCTIONS));
				break;
			}
				
			case BOOL_FUNCTIONS: {
				// Typed sets add, on top of the builtins, each declared definition instance
				// returning this type, then the special function templates for the type.
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.BOOL, templates);
				}
				
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.BOOL);
				break;
			}
			case FLOAT_FUNCTIONS: {
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.FLOAT, templates);
				}
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.FLOAT);
				break;
			}
			case STR_FUNCTIONS: {
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.STR, templates);
				}
				
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.STR);
				break;
			}
			case BOOLA_FUNCTIONS: {
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.BOOLA, templates);
				}
				
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.BOOLA);
				break;
			}
			case FLOATA_FUNCTIONS: {
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.FLOATA, templates);
				}
				
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.FLOATA);
				break;
			}
			case STRA_FUNCTIONS: {
				for (Definition def : getDefaultStyle().getDeclaredDefinitions(25, 17)) {
					addInstances(def, CGAType.STRA, templates);
				}
				
				// special case
				CGATemplates.addSpecialFunctionTemplates(getDefaultStyle(), templates, CGAType.STRA);
				break;
			}
			
			// special cases
			case SPLIT: 
			case SPLIT_AREA: 
			case SPLIT_AND_SETBACK_PERIMETER: 
			case COMP_SPLIT:
			case SHAPELUO:
			case INNERRECTANGLE:
			case SCATTER: 
			case SETBACK: 
			case DEFINITIONS: 
			case RULES:
			case NONE:
			case PARAM:
			case OPERATIONS_AND_RULES:
			default:				
				// For these sets the builtins are empty, so the cached result is an empty array.
				break;
			
			} // switch
				
			// store a copy
			TEMPLATES[set.ordinal()] = templates.toArray(new Template[templates.size()]);
		}
		// For example, a first call for FLOAT_FUNCTIONS builds and stores the array; later calls
		// return that same array until initBackendData clears the slot.
		return TEMPLATES[set.ordinal()];
	}

	/**
	 * @param sig
	 * @return <code>true</code> if signature is builtin, i.e. registered as a builtin function of the backend.
	 */
	public boolean isBuiltin(Signature sig) {
		// The backend info decides which signatures count as builtin.
		CGABackendInfo backendInfo = getBackendInfo();
		// A signature is builtin when it is a key in any of the six per-type function maps, so the
		// match depends on Signature's equals and hashCode.
		if (backendInfo.B_BUILTIN_FUNCTIONS.containsKey(sig)
			|| backendInfo.F_BUILTIN_FUNCTIONS.containsKey(sig)
			|| backendInfo.S_BUILTIN_FUNCTIONS.containsKey(sig)
			|| backendInfo.BA_BUILTIN_FUNCTIONS.containsKey(sig)
			|| backendInfo.FA_BUILTIN_FUNCTIONS.containsKey(sig)
			|| backendInfo.SA_BUILTIN_FUNCTIONS.containsKey(sig)) {
			return true;
		} 
		
		return false;
	}
	
	// IWorkbenchAdapter
	
	/* 
	 * (non-Javadoc)
	 * @see org.eclipse.ui.model.IWorkbenchAdapter#getChildren(java.lang.Object)
	 */
	@Override
	public Object[] getChildren(Object o) {
		// The argument is ignored; the children are the declared definitions of the style named
		// "Default".
		return getStyle("Default").getDeclaredDefinitions(25, 17).toArray();
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object o) {
		// The same icon is returned for any object.
		return SignatureEx.getImageDescriptor("f");
	}
	
	@Override
	public String getLabel(Object o) {
		return I18N.FUNCTIONS.value();
	}
	
	@Override
	public Object getParent(Object o) {
		// No parent, so this environment appears as a top-level node.
		return null;
	}
	
	public IDocument getDocument() {
		// Looks up the global build state of the file that refers to this compilation unit and
		// returns its document.
		return CGAGlobalBuildState.getDefault().getBuildState(getCompilationUnit().getReferringFile()).getDocument();
	}
}
