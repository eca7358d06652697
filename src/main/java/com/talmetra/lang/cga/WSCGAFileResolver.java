/*
 * Adapts the base CGA file resolver to an Eclipse project, lazily caching the workspace root as an
 * XFile and computing a file's folder path relative to a root.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAFileResolver;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IProject;

public class WSCGAFileResolver extends CGAFileResolver {
	public WSCGAFileResolver(IProject project) {
		super(null, XFile.get(project));
	}

	private XFile workspaceRoot;
	public XFile getWorkspaceRoot() {
		if (workspaceRoot == null) {
			workspaceRoot = XFile.get(WorkspaceResources.getWorkspaceRoot());
		}
		return workspaceRoot;
	}

	protected String removeRoot(XFile file, XFile root) {
		String rootPath = TextUtilities.toString(root.getFullPath());
		String parentPath = TextUtilities.toString(file.getParentFile().getFullPath());
		assert(parentPath.startsWith(rootPath));
		// The root is stripped by length only, so the result keeps the separator after the root:
		// root "/p" and parent "/p/rules" give "/rules".
		return parentPath.substring(rootPath.length());
	}
}
