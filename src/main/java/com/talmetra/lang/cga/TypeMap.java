/*
 * Assigns a syntax-tree node one enum constant through a fixed chain of instanceof tests in
 * valueOf(CGANode). The first test the node passes decides the result, so a class tested below a
 * class it extends is never reached. The order of the chain, not the order of the constants, fixes
 * the mapping. A node that matches no test raises EnumConstantNotPresentException.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGACompilationUnit;
import com.esri.lang.cga.CGAFileReference;
import com.esri.lang.cga.ast.AbstractConditional;
import com.esri.lang.cga.ast.AbstractSplit;
import com.esri.lang.cga.ast.AbstractSplitNode;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.BoolLiteral;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Call;
import com.esri.lang.cga.ast.CaseLabel;
import com.esri.lang.cga.ast.CombineSplitNode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.FloatLiteral;
import com.esri.lang.cga.ast.FormalParameter;
import com.esri.lang.cga.ast.FunctionCompSplit;
import com.esri.lang.cga.ast.FunctionConditional;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.InnerRectangle;
import com.esri.lang.cga.ast.OperationSequence;
import com.esri.lang.cga.ast.ProbabilityLiteral;
import com.esri.lang.cga.ast.RootSplitNode;
import com.esri.lang.cga.ast.RuleCompSplit;
import com.esri.lang.cga.ast.RuleConditional;
import com.esri.lang.cga.ast.Scatter;
import com.esri.lang.cga.ast.Sel;
import com.esri.lang.cga.ast.Setback;
import com.esri.lang.cga.ast.ShapeLUO;
import com.esri.lang.cga.ast.Split;
import com.esri.lang.cga.ast.SplitAndSetbackPerimeter;
import com.esri.lang.cga.ast.SplitArea;
import com.esri.lang.cga.ast.SplitNode;
import com.esri.lang.cga.ast.Stacked;
import com.esri.lang.cga.ast.StrLiteral;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;

/**
 * Maps the many similar CGA AST node classes to a single enum constant,
 * checking the more specific classes first
 */
public enum TypeMap {
	/**
	 * values() and ordinal() follow this declaration order, which differs from the test order in
	 * valueOf. Reordering the constants here changes their ordinals but not which constant a node
	 * receives.
	 */
	FunctionConditional, RuleConditional, AbstractConditional, RuleCompSplit, FunctionCompSplit, Setback, ShapeLUO, InnerRectangle, AbstractSplit, CombineSplitNode, RootSplitNode, SplitNode, AbstractSplitNode, Annotation, CaseLabel, Definition, Stacked, OperationSequence, Split, SplitAndSetbackPerimeter, SnapSplit, SplitArea, Style, ProbabilityLiteral, Sel, Call, CGACompilationUnit, Import, CGAFileReference, Scatter, StyleDecl, FormalParameter, BoolLiteral, FloatLiteral, StrLiteral;

	/**
	 * Overloads the valueOf(String) that every enum has, and is package-private. A null node fails
	 * every instanceof test and then throws NullPointerException at getClass().
	 */
	static TypeMap valueOf(CGANode node) {
		// The two specific conditional kinds are tested before AbstractConditional, so a
		// conditional that is neither of them still maps to AbstractConditional.
		if (node instanceof FunctionConditional)
			return FunctionConditional;
		if (node instanceof RuleConditional)
			return RuleConditional;
		if (node instanceof AbstractConditional)
			return AbstractConditional;

		if (node instanceof RuleCompSplit)
			return RuleCompSplit;
		if (node instanceof FunctionCompSplit)
			return FunctionCompSplit;

		if (node instanceof Setback)
			return Setback;
		if (node instanceof ShapeLUO)
			return ShapeLUO;
		if (node instanceof InnerRectangle)
			return InnerRectangle;
		if (node instanceof CombineSplitNode)
			return CombineSplitNode;
		if (node instanceof Split)
			return Split;
		if (node instanceof SplitArea)
			return SplitArea;
		if (node instanceof SplitAndSetbackPerimeter)
			return SplitAndSetbackPerimeter;
		// AbstractSplit is tested only after Setback, ShapeLUO, InnerRectangle, CombineSplitNode,
		// Split, SplitArea and SplitAndSetbackPerimeter, so it catches only nodes that pass none
		// of those tests.
		if (node instanceof AbstractSplit)
			return AbstractSplit;
		if (node instanceof RootSplitNode)
			return RootSplitNode;
		if (node instanceof SplitNode)
			return SplitNode;
		// This is the last of the split-node tests, reached only by nodes that are neither
		// RootSplitNode nor SplitNode.
		if (node instanceof AbstractSplitNode)
			return AbstractSplitNode;

		if (node instanceof Annotation)
			return Annotation;
		if (node instanceof CaseLabel)
			return CaseLabel;
		if (node instanceof Definition)
			return Definition;
		if (node instanceof Stacked)
			return Stacked;
		if (node instanceof OperationSequence)
			return OperationSequence;

		if (node instanceof Style)
			return Style;
		if (node instanceof ProbabilityLiteral)
			return ProbabilityLiteral;
		if (node instanceof Sel)
			return Sel;
		if (node instanceof Call)
			return Call;
		if (node instanceof CGACompilationUnit)
			return CGACompilationUnit;
		if (node instanceof Import)
			return Import;
		if (node instanceof CGAFileReference)
			return CGAFileReference;
		if (node instanceof Scatter)
			return Scatter;
		if (node instanceof StyleDecl)
			return StyleDecl;
		if (node instanceof FormalParameter)
			return FormalParameter;
		if (node instanceof BoolLiteral)
			return BoolLiteral;
		if (node instanceof FloatLiteral)
			return FloatLiteral;
		if (node instanceof StrLiteral)
			return StrLiteral;

		// The exception names TypeMap and the node's runtime class; for example, a node of an
		// unlisted class X reports X's full class name.
		throw new EnumConstantNotPresentException(TypeMap.class, node
				.getClass().getName());
	}

}
