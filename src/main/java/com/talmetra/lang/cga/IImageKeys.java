/*
 * Holds constant icon resource paths and a fixed lookup table that turns language tokens and
 * declaration-kind tags into short icon name strings. The table is built once, when the interface
 * is initialized, and callers read it with get. As with any HashMap, a key absent from the table
 * yields null. Several aliases share one value, and the keys starting with # come in base, _err
 * and _warn triples. The plain String constants at the end repeat some of the table's values so
 * callers can name them directly.
 */
package com.talmetra.lang.cga;

import java.util.HashMap;
import java.util.Map;

public interface IImageKeys {
	/**
	 * All three icon paths begin at the root folder /icons/ and keep their file extension, unlike
	 * the bare names stored as NAME2IMG values.
	 */
	public static final String CGA = "/icons/cga.gif";	
	public static final String BUILTINS = "/icons/builtins.png";	
	public static final String LINE_MATCH = "/icons/line_match.gif";	
	
	/**
	 * An interface cannot hold a static initializer block, so an anonymous Object with an init()
	 * method fills the map, and its result becomes the field's value. The map is filled in this
	 * one call; if a key were put twice, only the later value would remain.
	 */
	public static final Map<String, String> NAME2IMG = new Object() {
		public Map<String, String>  init() {	
		
			Map<String, String> map = new HashMap<String, String>();
			
			// Bracket tokens are keys too: "[" gives "push" and "]" gives "pop".
			map.put("[", "push");                                 
			map.put("]", "pop");                                  
			map.put("alignScopeToAxes", "alignScopeToAxes");      
			map.put("alignScopeToGeometry", "alignScopeToGeometry");
			map.put("alignScopeToGeometryBBox", "alignScopeToGeometryBBox");
			map.put("case", "case"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("center", "center"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("cleanupGeometry", "cleanupGeometry");        
			map.put("color", "color"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("convexify", "convexify"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("comp", "comp");                              
			map.put("deleteHoles", "deleteHoles");                
			map.put("deleteUV", "deleteUV");                      
			map.put("extrude", "extrude");                        
			map.put("#else", "else"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("envelope", "envelope");                      
			map.put("footprint", "footprint"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("innerRect", "innerRect"); //$NON-NLS-1$ //$NON-NLS-2$
			// Aliases share a value: both "innerRect" and "innerRectangle" give "innerRect", just
			// as "rotate", "scale" and "translate" give the one-letter values "r", "s" and "t".
			map.put("innerRectangle", "innerRect");               
			map.put("i", "insert"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("import", "import"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("insertAlongUV", "insertAlongUV");            
			map.put("label", "label"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("mirror", "mirror"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("mirrorScope", "mirrorScope");                
			map.put("normalizeUV", "normalizeUV");                
			// Keys are case-sensitive: the key is "NIL" and the value is the lowercase "nil", so a
			// lookup of "nil" returns null.
			map.put("NIL", "nil"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("offset", "offset"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("occluder", "occluder"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("p", "p"); //$NON-NLS-1$ //$NON-NLS-2$
			// "%" maps to the same value as "p".
			map.put("%", "p"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("primitiveCube", "primitiveCube");            
			map.put("primitiveSphere", "primitiveSphere");        
			map.put("primitiveCylinder", "primitiveCylinder");    
			map.put("primitiveCone", "primitiveCone");            
			map.put("primitiveQuad", "primitiveQuad");            
			map.put("primitiveDisk", "primitiveDisk");            
			map.put("print", "print"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("projectUV", "projectUV");	  
			map.put("reverseNormals", "reverseNormal");           
			map.put("roofPyramid", "roofPyramid");                
			map.put("roofGable", "roofGable");                    
			map.put("roofHip", "roofHip");                        
			map.put("roofRidge", "roofRidge");                    
			map.put("roofShed", "roofShed");                      
			map.put("r", "r"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("rectify", "rectify"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("reduceGeometry", "reduceGeometry");          
			map.put("report", "report"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("resetGeometry", "resetGeometry");            
			map.put("resetMaterial", "resetMaterial");            
			map.put("rotate", "r");                               
			map.put("rotateUV", "rotateUV");			 
			map.put("rotateScope", "rotateScope");                
			map.put("s", "s"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("scale", "s");                                
			map.put("scaleUV", "scaleUV"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("scatter", "scatter");                        
			map.put("set", "set"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("setback", "setback"); //$NON-NLS-1$ //$NON-NLS-2$
			// setback, setbackToArea and setbackPerEdge all give "setback"; likewise setNormals
			// and softenNormals both give "setNormals".
			map.put("setbackToArea", "setback");                  
			map.put("setbackPerEdge", "setback");                 
			map.put("setMaterial", "setMaterial");                
			map.put("setPivot", "setPivot"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("setupProjection", "setupProjection");        
			map.put("shapeL", "shapeL");                          
			map.put("shapeO", "shapeO");                          
			map.put("shapeU", "shapeU");                          
			map.put("setNormals", "setNormals");                  
			map.put("softenNormals", "setNormals");               
			map.put("split", "split"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("splitArea", "splitArea"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("splitAndSetbackPerimeter", "splitAndSetbackPerimeter");// $NON-NLS-1$ //$NON-NLS-2$
			map.put("style", "style"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("t", "t"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("taper", "taper"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("texture", "texture"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("tileUV", "tileUV");                          
			map.put("translate", "t");                            
			map.put("translateUV", "translateUV"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("trim", "trim"); //$NON-NLS-1$ //$NON-NLS-2$
			// Keys starting with # are tags rather than source tokens. Each kind has three keys
			// (base, _err and _warn) whose values follow the same suffix pattern, except that _err
			// becomes _error. For example, "#attr_err" gives "attr_error" while "#attr_warn" gives
			// "attr_warn".
			map.put("#attr", "attr"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#attr_err", "attr_error");                   
			map.put("#attr_warn", "attr_warn"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#const", "const"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#const_err", "const_error");                 
			map.put("#const_warn", "const_warn"); //$NON-NLS-1$ //$NON-NLS-2$
			// For functions, a declaration and a reference to it share values: "#func" and
			// "#func_ref" both give "f", and their _err and _warn forms match as well.
			map.put("#func", "f");                   
			map.put("#func_err", "f_error"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#func_warn", "f_warn"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#func_ref", "f");                     
			map.put("#func_ref_err", "f_error");                   
			map.put("#func_ref_warn", "f_warn");                   
			map.put("#leaf_rule", "leafRule");           
			map.put("#leaf_rule_err", "leafRule_error");         
			map.put("#leaf_rule_warn", "leafRule_warn");         
			// Rules are split where functions are not: "#rule" gives "currentRule" but "#rule_ref"
			// gives "rule".
			map.put("#rule", "currentRule");                 
			map.put("#rule_err", "currentRule_error"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#rule_warn", "currentRule_warn"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#rule_ref", "rule"); //$NON-NLS-1$ //$NON-NLS-2$
			map.put("#rule_ref_err", "rule_error");               
			map.put("#rule_ref_warn", "rule_warn");               
			
			return map;
		}

	}.init();
	
	
	
	/**
	 * These names equal values stored in NAME2IMG. RULE equals the value for "#rule" and FUNCTION
	 * the value for "#func", while RULE_ERR equals the value for "#rule_ref_err", not the one for
	 * "#rule_err".
	 */
	public static final String LEAF_RULE = "leafRule"; //$NON-NLS-1$
	public static final String FUNCTION = "f"; //$NON-NLS-1$
	public static final String RULE = "currentRule"; //$NON-NLS-1$
	public static final String ATTR = "attr"; //$NON-NLS-1$
	public static final String CONST = "const"; //$NON-NLS-1$
	public static final String LEAF_RULE_ERR = "leafRule_error"; //$NON-NLS-1$
	public static final String RULE_ERR = "rule_error"; //$NON-NLS-1$
	public static final String ATTR_ERR = "attr_error"; //$NON-NLS-1$
	public static final String CONST_ERR = "const_error"; //$NON-NLS-1$
	public static final String FUNCTION_ERR = "f_error"; //$NON-NLS-1$
	public static final String IMPORT = "import"; //$NON-NLS-1$
	public static final String STYLE = "style"; //$NON-NLS-1$
	/**
	 * Neither USER nor SHAPE appears among the NAME2IMG values.
	 */
	public static final String USER = "user"; //$NON-NLS-1$
	public static final String SHAPE = "shape"; //$NON-NLS-1$
	
	
	

	

}
