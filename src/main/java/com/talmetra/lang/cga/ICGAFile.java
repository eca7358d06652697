/*
 * Gives a CGA file's workspace file, its line starts and its build state.
 */
package com.talmetra.lang.cga;

import org.eclipse.core.resources.IFile;

public interface ICGAFile {
    public IFile getDeclaringFile();

    public int getLineStart(int lineNo);

    public CGABuildState getState();

}
