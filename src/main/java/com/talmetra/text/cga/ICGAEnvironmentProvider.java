/*
 * Exposes a CGA function environment to callers through one getter.
 */
package com.talmetra.text.cga;

import com.talmetra.lang.cga.CGAFunctionEnvironment;

public interface ICGAEnvironmentProvider {

  public CGAFunctionEnvironment getCGAEnvironment();
}
