/*
 * Presents one node of a derived shape tree as a read-only Eclipse marker that points at the rule
 * definition the node came from. The constructor looks up the rule file's environment and scans
 * each style's declared definitions for one whose style-qualified signature matches the node's,
 * then keeps that definition's full region. Line, char and resource values are derived from that
 * region on each query rather than stored. getRuleFile is a separate static helper that finds a
 * node's rule file through its derivation context and returns null at the first missing link.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.DefinitionInstance;
import com.esri.lang.cga.ast.Style;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cityengine.version.CEFolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.RegionUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;

public class ShapeTreeNodeMarker extends PlatformObject implements IMarker {
	public static final String STN_MARKER_ID = "com.esri.prt.clients.ce.stn";
	private long creationTime;

	private IShapeTree.IShapeTreeNode stn;
	private IRegionXFile region;

	/**
	 * These are the six names that getAttributes() reports; each one has a branch in
	 * getAttribute(String).
	 */
	private static final String[] ATTRS = { "lineNumber", "charStart",
			"charEnd", "message", "severity", "transient" };

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ShapeTreeNodeMarker(IShapeTree.IShapeTreeNode stn, XFile ruleFile)
			throws IOException {
		this.stn = stn;

		CGAEnvironment cgaEnv = (CGAEnvironment) CGAGlobalBuildState
				.getDefault().getCGAEnvironment(ruleFile);

		// The full signature must contain '(': otherwise indexOf gives -1 and substring throws.
		// For a full signature "A(x)", nameOnly is "A".
		String nameOnly = stn.getFullSignature().substring(0,
				stn.getFullSignature().indexOf('('));
		// This is the key compared with each definition's style name, STYLE_SEP and name-parameter
		// string. A definition matches only when that combined text equals this string exactly.
		String sig = nameOnly + ";" + stn.getSignatureParameters();
		search: for (Style style : cgaEnv.getStyles()) {
			for (Definition d : (List<Definition>) (List) style.getDeclaredDefinitions(9, 8)) {
				DefinitionInstance<?> defInst = d.getAnyInstance();
				if (defInst != null
						&& sig.equals(style.getName()
								+ CGACommon.STYLE_SEP
								+ defInst.getSignature().getNameParamString())) {
					// The first match wins. With no match, region stays null, and the line, char
					// and resource queries answer null.
					region = d.getFullRegion();
					// The labelled break leaves both loops at once, so later styles are not
					// scanned.
					break search;
				}
			}
		}
	}

	/**
	 * @param stn
	 * @return {@link XFile} for the current rule or null
	 */
	public static final XFile getRuleFile(
			IShapeTree.IShapeTreeNode stn) {
		IDerivable derivable = stn.getShapeTree().getDerivationContext()
				.getDerivable();
		// Each lookup that can come back null ends the search with null: no derivable, no rule
		// base, no project or package, or no file in the rules folder.
		if (derivable == null)
			return null;

		String rulePackage = derivable.getRuleBase();
		if (rulePackage == null)
			return null;

		IResource rpk = RuleFile.getProjectOrRPK(null, derivable);
		if (rpk == null) {
			return null;
		}

		IFile ruleFile = CEProjectFolders.resolveFile(CEFolder.RULES, rpk,
				rulePackage, true);
		if (ruleFile == null)
			return null;
		return XFile.get(ruleFile);
	}

	@Override
	public void delete() throws CoreException {
		// nothing

	}

	@Override
	public boolean exists() {
		// Returns true for every instance; nothing in this class tracks removal.
		return true;
	}

	@Override
	public Object getAttribute(String attributeName) throws CoreException {
		if (attributeName.equals("lineNumber")) { //$NON-NLS-1$
			return getRegion() == null ? null : getRegion().getLineZeroBased() + 1;
		}
		if (attributeName.equals("charStart")) { //$NON-NLS-1$
			return getRegion() == null ? null : getRegion().getStart();
		}
		if (attributeName.equals("charEnd")) { //$NON-NLS-1$
			return getRegion() == null ? null : RegionUtilities.end(getRegion());
		}
		if (attributeName.equals("message")) { //$NON-NLS-1$
			// The message is this object's toString(), since the marker keeps no text of its own.
			return toString();
		}
		if (attributeName.equals("severity")) { //$NON-NLS-1$
			return IMarker.SEVERITY_INFO;
		}
		if (attributeName.equals("transient")) { //$NON-NLS-1$
			return Boolean.TRUE;
		}
		return null;
	}

	@Override
	public int getAttribute(String attributeName, int defaultValue) {
		try {
			// A null result (as when the region is absent) or a non-Number (as for "message")
			// throws inside the try, and the default is returned.
			return ((Number) getAttribute(attributeName)).intValue();
		} catch (Throwable ex) {
			// relax
		}
		return defaultValue;
	}

	@Override
	public String getAttribute(String attributeName, String defaultValue) {
		try {
			// Numbers come back as text, so a charStart of 12 gives "12". An unknown name gives
			// null, whose toString() throws, so the default is returned.
			return getAttribute(attributeName).toString();
		} catch (Throwable ex) {
			// relax
		}
		return defaultValue;
	}

	@Override
	public boolean getAttribute(String attributeName, boolean defaultValue) {
		try {
			// Only "transient" yields a Boolean; every other name fails the cast or the unboxing
			// and returns the default.
			return (Boolean) getAttribute(attributeName);
		} catch (Throwable ex) {
			// relax
		}
		return defaultValue;
	}

	@Override
	public Map<String, Object> getAttributes() throws CoreException {
		Map<String, Object> m = new HashMap<String, Object>();
		// Builds a new map on each call; entries whose value is null are still present as keys.
		for (String a : ATTRS)
			m.put(a, getAttribute(a));
		return m;
	}

	@Override
	public Object[] getAttributes(String[] attributeNames) throws CoreException {
		Object[] ret = new Object[attributeNames.length];
		for (int i = 0; i < attributeNames.length; i++) {
			Object val = getAttribute(attributeNames[i]);
			ret[i] = val;
		}
		return ret;
	}

	@Override
	public long getCreationTime() throws CoreException {
		// Zero marks the time as unset, so the first call fixes the value and every later call
		// returns it unchanged.
		if (creationTime == 0) {
			// set lazily on first query
			creationTime = System.currentTimeMillis();
		}
		return creationTime;
	}

	@Override
	public long getId() {
		// The id is the hash of the node's tree key, so two nodes whose keys hash alike share an
		// id.
		return stn.getTreeKey().hashCode();
	}

	@Override
	public IResource getResource() {
		return getRegion() == null ? null : XFile.getIResource(getRegion().getFile());
	}

	private IRegionXFile getRegion() {
		return region;
	}

	@Override
	public String getType() throws CoreException {
		return STN_MARKER_ID;
	}

	@Override
	public boolean isSubtypeOf(String superType) throws CoreException {
		if (IMarker.MARKER.equals(superType)
				|| IMarker.TEXT.equals(superType)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setAttribute(String attributeName, int value)
			throws CoreException {
		// IDEA set attribute
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setAttribute(String attributeName, Object value)
			throws CoreException {
		// IDEA set attribute
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setAttribute(String attributeName, boolean value)
			throws CoreException {
		// IDEA set attribute
	}

	@Override
	public void setAttributes(String[] attributeNames, Object[] values)
			throws CoreException {
		// IDEA set attributes

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setAttributes(Map attributes) throws CoreException {
		// IDEA set attributes
	}

}
