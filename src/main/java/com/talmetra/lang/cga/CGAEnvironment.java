/*
 * Builds the compilation environment for one rule file on top of the function environment. It
 * keeps a stack of selectors and the file's version, and turns parse-tree nodes into AST nodes by
 * their token type. It also builds sorted template arrays for editor completion and an outline
 * tree for the Eclipse workbench. The bytecode backend and the filtered builtin signature arrays
 * are static, so all environments share them once they are built. initBackendData must run under
 * the class lock before the backend or the cleared template slots are used.
 */
package com.talmetra.lang.cga;

import com.esri.gc.Builtins;
import com.esri.gc.Scale;
import com.esri.lang.cga.CGAEnvironment.Selector;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGARegion;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ICGAEnvironment;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.CombineSplitNode;
import com.esri.lang.cga.ast.ConstraintInvocation;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.InnerRectangle;
import com.esri.lang.cga.ast.Invocation;
import com.esri.lang.cga.ast.OperationInstance;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.PRuleConditional;
import com.esri.lang.cga.ast.ProbabilityLiteral;
import com.esri.lang.cga.ast.RuleCompSplit;
import com.esri.lang.cga.ast.RuleConditional;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.SetShapeAttr;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.SetbackArea;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.SplitAndSetbackPerimeter;
import com.esri.lang.cga.ast.SplitArea;
import com.esri.lang.cga.ast.SplitNode;
import com.esri.lang.cga.ast.Stacked;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.ByteCodeGenerator;
import com.talmetra.cityengine.version.CGAVersion;
import com.talmetra.lang.cga.ast.CGATemplates;
import com.talmetra.lang.cga.ast.SignatureEx;
import com.talmetra.lang.cga.parser.CGAParser;
import com.talmetra.lang.cga.parser.TreeUtilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.XFile;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.EnumUtilities;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Holds all information about a single compilation.
 * 
 */
public class CGAEnvironment extends CGAFunctionEnvironment implements ICGAEnvironment {
   
   /**
    * Filled on the first call to getBuiltinOperations with the builtins that are rules or
    * operations. Because it is static, every environment then shares it, and nothing here resets
    * it.
    */
   static Signature[] BUILTIN_OPERATION_SIGNATURES;
   /**
    * Filled on the first call to getBuiltinFunctions with the builtins that are functions, and
    * shared in the same way.
    */
   private static Signature[] BUILTIN_FUNCTION_SIGNATURES;

   /** Builtin selector names mapped to an index. */
   public final static HashMap<String, Integer> BUILTIN_SELECTORS = new HashMap<String, Integer>();

   static {
      // Runs once when this class loads, before any constructor can run, so the function sets are
      // in place for the first environment.
      com.esri.lang.cga.CGAEnvironment.initFunctionSets();
   }

   /**
    * Gets the file's build state from the default global build state and hands it to the
    * build-state constructor.
    */
   public CGAEnvironment(final XFile f) {
      this(CGAGlobalBuildState.getDefault().getBuildState(f));
   }

   /**
    * Asks the default global build state for a build state keyed by the defining file path
    * together with the override content.
    */
   public CGAEnvironment(final String definingFile, final String contentOverride) {
      this(CGAGlobalBuildState.getDefault().getBuildState(definingFile, contentOverride));
   }

   /**
    * Every constructor ends up here and passes the build state to the superclass.
    */
   public CGAEnvironment(final CGABuildState buildState) {
      super(buildState);
   }

   @Override
   protected void initBackendData(final ICGABuildState buildState) {
      // The lock is on a class object, so all environments running this method take the same lock
      // while the static backend and the template slots change.
      synchronized (CGAFunctionBuiltins.class) {
         /*
          * Recreate the shared backend data when compiling the CE library rule file itself.
          */
         if (CELibProjectNature.getCELibRuleFile().equals(buildState.getDefiningFile()))
            commonBackendData = null;
         // Builds the backend from Builtins only when none exists. Later environments reuse it
         // unless the reset just above cleared it.
         if (commonBackendData == null)
            commonBackendData = ByteCodeBackend.getBackend(Builtins.class);
         // The instance field points at the shared backend, so getBackendInfo in every environment
         // set up after this returns the same object.
         backendInfo = commonBackendData;
         // Clears the cached getTemplates arrays for ALL and the six typed function sets, so the
         // next call rebuilds them from the current backend. Slots such as OPERATIONS_AND_RULES
         // and SCATTER are not cleared here.
         TEMPLATES[TemplateSet.ALL.ordinal()] = null;
         TEMPLATES[TemplateSet.BOOL_FUNCTIONS.ordinal()] = null;
         TEMPLATES[TemplateSet.FLOAT_FUNCTIONS.ordinal()] = null;
         TEMPLATES[TemplateSet.STR_FUNCTIONS.ordinal()] = null;
         TEMPLATES[TemplateSet.BOOLA_FUNCTIONS.ordinal()] = null;
         TEMPLATES[TemplateSet.FLOATA_FUNCTIONS.ordinal()] = null;
         TEMPLATES[TemplateSet.STRA_FUNCTIONS.ordinal()] = null;
      }
   }

   /**
    * Tracks selectors for nested constructs, so each pop needs a matching earlier push. ArrayDeque
    * rejects null elements.
    */
   private final Deque<Selector> selectorStack = new ArrayDeque<Selector>();
   /**
    * Public and non-final; each new environment copies the value at construction, so changing it
    * affects only environments created afterwards.
    */
   public static String DEFAULT_VERSION = "2009.1";
   private String version = DEFAULT_VERSION;

   /**
    * Shared by all environments and guarded by the lock in initBackendData.
    */
   private static ByteCodeBackend commonBackendData;

   /**
    * ArrayDeque.push throws NullPointerException for a null selector.
    */
   public void pushSelector(final Selector selector) {
      this.selectorStack.push(selector);
   }

   /**
    * Returns null when no selector has been pushed.
    */
   public Selector getCurrentSelector() {
      return this.selectorStack.peek();
   }

   /**
    * Throws NoSuchElementException on an empty stack.
    */
   public Selector popSelector() {
      return this.selectorStack.pop();
   }

   /**
    * Without a selector, the name goes through Scale.toConstraint. Otherwise it is converted to a
    * Java name and looked up as a constant of the selector's enum class.
    */
   public Enum<?> getSelector(final Selector selector, final String sel) {
      return selector == null ? Scale.toConstraint(sel) : EnumUtilities.valueOf(selector.getSelClass(), ByteCodeGenerator.toJavaName(sel));
   }

   /**
    * The selector's ordinal indexes the backend's selectors table, so that table needs one row per
    * selector.
    */
   public String[] getSelectors(final Selector builtinSet) {
      return getBackendInfo().selectors[builtinSet.ordinal()];
   }

   @SuppressWarnings("unchecked")
   public OperationInstance getOperationInstance(final Selector builtinSet) {
      // The lookup key is the signature the selector builds for this environment.
      return getBackendInfo().BUILTIN_OPERATIONS.get(builtinSet.getSignature(this));
   }

   @SuppressWarnings("unchecked")
   public FunctionInstance getFunctionInstance(final Selector builtinSet) {
      // The signature's return type picks one of six typed maps to search. Any other return type
      // yields null.
      switch (builtinSet.getSignature(this).getReturnType()) {
         case BOOL:
            return getBackendInfo().B_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         case FLOAT:
            return getBackendInfo().F_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         case STR:
            return getBackendInfo().S_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         case BOOLA:
            return getBackendInfo().BA_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         case FLOATA:
            return getBackendInfo().FA_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         case STRA:
            return getBackendInfo().SA_BUILTIN_FUNCTIONS.get(builtinSet.getSignature(this));
         default:
            return null;
      }
   }

   @Override
   public synchronized Signature[] getBuiltinOperations() {
      // Filters getBuiltins once, keeping the original order. Later calls return the same array,
      // so every caller shares it.
      if (BUILTIN_OPERATION_SIGNATURES == null) {
         final List<Signature> list = new ArrayList<Signature>();
         for (final Signature func : getBuiltins())
            if (func.isRuleOrOperation())
               list.add(func);
         BUILTIN_OPERATION_SIGNATURES = list.toArray(new Signature[list.size()]);
      }
      return BUILTIN_OPERATION_SIGNATURES;
   }

   public synchronized Signature[] getBuiltinFunctions() {
      // Same lazy filter as getBuiltinOperations, keeping the signatures for which isFunction
      // holds.
      if (BUILTIN_FUNCTION_SIGNATURES == null) {
         final List<Signature> list = new ArrayList<Signature>();
         for (final Signature func : getBuiltins())
            if (func.isFunction())
               list.add(func);
         BUILTIN_FUNCTION_SIGNATURES = list.toArray(new Signature[list.size()]);
      }
      return BUILTIN_FUNCTION_SIGNATURES;
   }

   @Override
   public boolean isBuiltin(final Signature sig) {
      // A signature counts as builtin if the superclass accepts it or if it is a key of the
      // backend's operation map.
      if (super.isBuiltin(sig) || getBackendInfo().BUILTIN_OPERATIONS.containsKey(sig))
         return true;
      return false;
   }

   @Override
   protected Template[] getBuiltinTemplates(final TemplateSet set) {
      // Cached in BUILTIN_TEMPLATES, indexed by set ordinal, apart from the slots of getTemplates.
      if (BUILTIN_TEMPLATES[set.ordinal()] == null) {
         // The TreeSet sorts by TEMPLATE_CMP and keeps only one of any templates that compare
         // equal, so overlaps between the superclass set and the additions collapse.
         final SortedSet<Template> templates = new TreeSet<Template>(CGATemplates.TEMPLATE_CMP);
         CollectionUtilities.addAll(templates, super.getBuiltinTemplates(set));
         // Only ALL, OPERATIONS_AND_RULES and DEFINITIONS get extra entries. Every other set holds
         // just the superclass templates.
         switch (set) {
            case ALL:
               addImportTemplate(templates);
               addAttrConstFuncTemplate(templates);
               // The version template goes into ALL but not into DEFINITIONS.
               templates.add(getVersionTemplate());
               templates.add(getStyleTemplate());

               // This recursion fills and caches the builtin OPERATIONS_AND_RULES slot.
               CollectionUtilities.addAll(templates, getBuiltinTemplates(TemplateSet.OPERATIONS_AND_RULES));
               break;
            case OPERATIONS_AND_RULES:
               // Signatures marked hidden never get a template.
               for (final Signature sig : getBuiltinOperations())
                  if (!sig.isHidden())
                     templates.add(CGATemplates.newTemplate(this, sig));
               break;
            case DEFINITIONS:
               addImportTemplate(templates);
               addAttrConstFuncTemplate(templates);
               templates.add(getStyleTemplate());
               break;
            default:
               break;
         }

         // Stored once per set. Nothing in this class clears this array, so later calls return the
         // same one.
         BUILTIN_TEMPLATES[set.ordinal()] = templates.toArray(new Template[templates.size()]);

      }
      return BUILTIN_TEMPLATES[set.ordinal()];
   }

   @Override
   public Template[] getTemplates(final TemplateSet set) {
      // Rebuilt only while the slot is null, which initBackendData causes for some sets.
      if (TEMPLATES[set.ordinal()] == null) {
         final SortedSet<Template> templates = new TreeSet<Template>(CGATemplates.TEMPLATE_CMP);
         CollectionUtilities.addAll(templates, super.getTemplates(set));
         switch (set) {
            case ALL:
               // The recursive call builds and caches the OPERATIONS_AND_RULES slot first, then
               // its templates are merged in.
               CollectionUtilities.addAll(templates, getTemplates(TemplateSet.OPERATIONS_AND_RULES));
               break;
            case OPERATIONS_AND_RULES:
            // SCATTER gets the same content as OPERATIONS_AND_RULES but is cached in its own slot.
            case SCATTER:
               CollectionUtilities.addAll(templates, getBuiltinTemplates(TemplateSet.OPERATIONS_AND_RULES));
               CGATemplates.addSpecialTemplates(getDefaultStyle(), templates);

               // Each style contributes shape instances built from two groups of its declared
               // definitions.
               for (final Style style : getStyles()) {
                  for (final Definition def : style.getDeclaredDefinitions(25, 24))
                     addInstances(def, ITypedNode.CGAType.SHAPE, templates);
                  for (final Definition def : style.getDeclaredDefinitions(57, 40))
                     addInstances(def, ITypedNode.CGAType.SHAPE, templates);
               }
               break;
            default:
               break;
         }
         TEMPLATES[set.ordinal()] = templates.toArray(new Template[templates.size()]);
      }
      return TEMPLATES[set.ordinal()];
   }

   /**
    * The context id comes from a signature parsed from its string form. The pattern leaves ${id}
    * and ${rules} for the editor to fill.
    */
   private static void addImportTemplate(final Collection<Template> templates) {
      final Signature sig = Signature.forString("import:?;hs,prefix,cgaPath");
      templates.add(new Template("import", "import rules", CGATemplates.getContextId(sig), "import ${id} : \"${rules}\"", false));
   }

   /**
    * All three templates share the DEFINITIONS context id and differ only in their keyword and
    * pattern.
    */
   private static void addAttrConstFuncTemplate(final Collection<Template> templates) {
      templates.add(new Template("attribute", "Attribute definition", CGAFunctionEnvironment.TemplateSet.DEFINITIONS.getContextId(), "attr ${name} = ${expression}", false));
      templates.add(new Template("const", "Constant definition", CGAFunctionEnvironment.TemplateSet.DEFINITIONS.getContextId(), "const ${name} = ${expression}", false));
      templates.add(new Template("function", "Function definition", CGAFunctionEnvironment.TemplateSet.DEFINITIONS.getContextId(), "${name} = ${expression}", false));
   }

   public static Template getVersionTemplate() {
      final Signature sig = Signature.forString("version:?;s");
      // The inserted version string is the second entry of the first row of CGA_VERSIONS.
      return new Template("version", "set CGA version", CGATemplates.getContextId(sig), "version \"" + CGAVersion.CGA_VERSIONS[0][1] + "\"", false);
   }

   public static Template getStyleTemplate() {
      final Signature sig = Signature.forString("style:?;h,styleName");
      return new Template("style", "new style", CGATemplates.getContextId(sig), "style ${id}", false);
   }

   /**
    * A workbench outline node whose label, image and children are fixed at construction. Its
    * parent field is overwritten when another node adopts it as a child.
    */
   public static class StructureNode extends PlatformObject implements IWorkbenchAdapter {

      private Object parent;
      private Object[] children;
      private ImageDescriptor image;
      private String label;

      /**
       * Signature children get this node as parent through their SignatureEx wrapper.
       * StructureNode children have their parent field set directly, and other objects are left
       * alone. A null image name leaves no image, and a null children array is stored as is.
       */
      public StructureNode(final String label, final String image, final Object parent, final Object... children) {
         this.label = label;
         this.image = image == null ? null : SignatureEx.getImageDescriptor(image);
         this.parent = parent;
         this.children = children;
         if (children != null)
            for (final Object obj : children) {
               if (obj instanceof Signature)
                  SignatureEx.get((Signature)obj).setParent(this);
               if (obj instanceof StructureNode)
                  ((StructureNode)obj).parent = this;
            }
      }

      /**
       * Ignores its argument and returns the same array, possibly null, for any object.
       */
      public Object[] getChildren(final Object o) {
         return children;
      }

      public ImageDescriptor getImageDescriptor(final Object object) {
         return image;
      }

      public String getLabel(final Object o) {
         return label;
      }

      public Object getParent(final Object o) {
         return parent;
      }

      /**
       * Returns the label, so lists that call toString show the same text as the workbench.
       */
      @Override
      public String toString() {
         return label;
      }

   }

   /**
    * The Functions and Operations nodes start with a null parent, and the Builtins node's
    * constructor then adopts them. The Builtins node, whose parent is this environment, is put in
    * front of the compilation unit's own outline children.
    */
   public Object[] getChildren(final Object o) {
      return ArrayUtilities.prepend(new StructureNode(I18N.BUILTINS.value(), "/icons/builtins.png", this, new StructureNode(I18N.FUNCTIONS.value(), "f", null, ArrayUtilities.copyAndSort(getBuiltinFunctions())),
            new StructureNode(I18N.OPERATIONS.value(), "currentRule", null, ArrayUtilities.copyAndSort(getBuiltinOperations()))), Activator.getDefault()
            .getAdapter(getCompilationUnit(), IWorkbenchAdapter.class).getChildren(getCompilationUnit()));
   }

   public void doImport(final Tree tree) throws CGAException {
      // Delegates to the static import handling, passing this environment.
      com.esri.lang.cga.CGAEnvironment.doImport(this, tree);
   }

   /**
    * Called after imports are processed; empty here so subclasses can override it.
    */
   public void doImportDone() {
      // Hook for extending
   }

   /**
    * Called before compilation; empty here so subclasses can override it.
    */
   public void doPreCompile() {
      // Hook for extending
   }

   public void setVersion(final Tree tree) {
      // Delegates to the static version handling, passing this environment and the tree.
      com.esri.lang.cga.CGAEnvironment.setVersion(this, tree);
   }

   public void setVersion(final String version, final CGARegion versionRegion) {
      // Stores both values without checking them; getVersion then returns the new string.
      this.version = version;
      this.versionRegion = versionRegion;
   }

   public String getVersion() {
      return version;
   }

   // Dispatches on the parser's token type of the node
   public CGANode ruleOrShapeOp(final Tree tree) throws CGAException {
      // COLON and REPEAT both build a SplitNode and differ only in the flag. COMBINE_PART and
      // COMP_PART likewise differ only in the CombineSplitNode flag.
      switch (tree.getType()) {
         case CGAParser.CASE:
            return new RuleConditional(this, tree);
         case CGAParser.COLON:
            return new SplitNode(this, tree, false);
         case CGAParser.REPEAT:
            return new SplitNode(this, tree, true);
         case CGAParser.COMBINE_PART:
            return new CombineSplitNode(this, tree, true);
         case CGAParser.COMP:
            return new RuleCompSplit(this, tree);
         case CGAParser.PROB_RULE:
            return new PRuleConditional(this, tree);
         case CGAParser.INNER_RECTANGLE:
            return new InnerRectangle(this, tree);
         case CGAParser.ID:
         case CGAParser.NIL:
         case CGAParser.LBRACKET:
         case CGAParser.RBRACKET:
            return new Invocation(this, tree);
         case CGAParser.COMP_PART:
            return new CombineSplitNode(this, tree, false);
         case CGAParser.OPS:
            // An OPS node with no children becomes a plain Invocation. One with children becomes
            // an OperationSequence.
            return tree.getChildCount() == 0 ? new Invocation(this, tree) : new OperationSequence(this, tree);
         case CGAParser.PERCENTAGE:
            return new ProbabilityLiteral(this, tree);
         case CGAParser.SCATTER:
            return new Scatter(this, tree);
         case CGAParser.SETBACK:
            return new Setback(this, tree);
         case CGAParser.SETBACK_TO_AREA:
            return new SetbackArea(this, tree);
         case CGAParser.SET:
            return new SetShapeAttr(this, tree);
         case CGAParser.SHAPEL:
            return new ShapeLUO(this, tree, Selector.SHAPEL);
         case CGAParser.SHAPEO:
            return new ShapeLUO(this, tree, Selector.SHAPEO);
         case CGAParser.SHAPEU:
            return new ShapeLUO(this, tree, Selector.SHAPEU);
         case CGAParser.SPLIT:
            return new Split(this, tree);
         case CGAParser.SPLIT_AREA:
            return new SplitArea(this, tree);
         case CGAParser.SETBACK_PERIMETER:
            return new SplitAndSetbackPerimeter(this, tree);
         case CGAParser.SPLIT_AXIS:
         case CGAParser.COMP_TYPE:
         case CGAParser.COMP_SELECTOR:
         case CGAParser.SET_ATTR:
            // The four constraint tokens build the invocation from the node's stripped text and
            // also keep the tree.
            return new ConstraintInvocation(this, TreeUtilities.stripText(tree), tree);
         case CGAParser.STACKED:
            return new Stacked(this, tree);
         default:
            // Any token not listed above, including one the parser adds later, aborts with
            // UnexpectedToken.
            throw new CGAException.UnexpectedToken(this, tree);
      }
   }

   public boolean isBuiltinShapeAttr(final String str) {
      // Checks the six typed set-selector lists in order and returns true at the first list that
      // holds an equal string.
      if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_B), str))
         return true;
      else if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_F), str))
         return true;
      else if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_S), str))
         return true;
      else if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_BA), str))
         return true;
      else if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_FA), str))
         return true;
      else if (ArrayUtilities.containsEquals(getSelectors(Selector.SET_SA), str))
         return true;
      return false;
   }

}
