/*
 * Callback receiving a compiled source file, its pcgb reference and its environment.
 */
package com.talmetra.lang.cga;

import org.corebounce.io.XFile;

public interface ICGACompilerListener {
    public void compiled(XFile source, String pcgbRef, com.esri.lang.cga.CGAFunctionEnvironment env);
}
