/*
 * Builds CGA Signature objects from encoded strings and wraps each Signature in a workbench
 * adapter that supplies labels, invocation text and images for UI views. The encoding is the name,
 * then for functions ':' plus a return-type character, then ';', then one type character per
 * parameter, and several signatures can be joined by '$'. Wrappers come from get, which caches one
 * per Signature object. Images and descriptors are cached in static maps keyed by icon path, and
 * label strings are built once per wrapper.
 */
package com.talmetra.lang.cga.ast;

import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Signature;
import com.talmetra.lang.cga.Activator;
import com.talmetra.lang.cga.IImageKeys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.WeakIdentityHashMap;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public final class SignatureEx implements IWorkbenchAdapter {
	/**
	 * Keys are compared by identity and held weakly. Equal but distinct Signature objects get
	 * separate wrappers, and a cached entry does not keep its Signature alive: a wrapper holds its
	 * Signature weakly.
	 */
	private static final Map<Signature, SignatureEx> sig2ex = new WeakIdentityHashMap<Signature, SignatureEx>();

	private final WeakReference<Signature> signature;
	private Object parent;
	private String imageKey;
	private String declarationString;
	private String invocationString;

	/**
	 * Static caches keyed by resolved icon path and shared by all wrappers; entries are never
	 * removed.
	 */
	private static Map<String, ImageDescriptor> key2imageDesc = new HashMap<String, ImageDescriptor>();
	private static Map<String, Image> key2image = new HashMap<String, Image>();

	protected SignatureEx(Signature signature) {
		this.signature = new WeakReference<Signature>(signature);
	}

	/**
	 * A rule with no params is just the name and ';', so rule("Lot") encodes "Lot;".
	 */
	public static Signature rule(String name) {
		return Signature.forString(name + ';');
	}

	/**
	 * paramc UNKNOWN type characters follow the ';', so rule("A", 2) encodes "A;" followed by two
	 * of them.
	 */
	public static Signature rule(String name, int paramc) {
		StringBuilder sb = new StringBuilder(name);
		sb.append(';');
		for (int i = 0; i < paramc; i++) {
			sb.append(CGAType.UNKNOWN.getChar());
		}
		return Signature.forString(sb.toString());
	}
	
	public static Signature rule(String name, CGAType... paramTs) {
		StringBuilder sb = new StringBuilder(name);
		sb.append(';');
		for (CGAType  paramT : paramTs) {
			sb.append(paramT.getChar());
		}
		return Signature.forString(sb.toString());
	}
	
	/**
	 * Parameter type characters are appended by Signature.addParamTypes from the given objects.
	 */
	public static Signature operation(String name, Object... params) {
		StringBuilder sb = new StringBuilder(name);
		sb.append(';');
		Signature.addParamTypes(sb, params);
		return Signature.forString(sb.toString());
	}
	
	/**
	 * The return type is written as a literal '?', so function("f", 1) encodes "f:?;" followed by
	 * one UNKNOWN character.
	 */
	public static Signature function(String name, int paramc) {
		StringBuilder sb = new StringBuilder(name);
		sb.append(":?;");
		for (int i = 0; i < paramc; i++) {
			sb.append(CGAType.UNKNOWN.getChar());
		}
		return Signature.forString(sb.toString());
	}

	public static Signature function(CGAType returnT, String name) {
		return Signature.forString(name + ':' + returnT.getChar() + ';');
	}

	public static Signature function(CGAType returnT, String name, CGAType paramT) {
		return Signature.forString(name + ':' + returnT.getChar() + ';' + paramT.getChar());
	}
	
	/**
	 * The cast to Object[] sends the call to the Object... overload; without it the call would
	 * resolve back to this method.
	 */
	public static Signature function(CGAType returnT, String name, CGAType... paramTs) {
		return function(returnT, name, (Object[]) paramTs);
	}

	public static Signature function(CGAType returnT, String name, Object... params) {
		StringBuilder sb = new StringBuilder(name);
		sb.append(':');
		sb.append(returnT.getChar());
		sb.append(';');
		Signature.addParamTypes(sb, params);
		return Signature.forString(sb.toString());
	}

	@Override
	public Object[] getChildren(Object object) {
		return ClassUtilities.EMPTY_ObjectA;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		Signature signature = this.signature.get();
		// An explicit key from setImage wins, then a lookup of the name in IImageKeys.NAME2IMG,
		// then "leafRule" for rules or operations and "f" for everything else.
		String key = imageKey == null ? IImageKeys.NAME2IMG.get(signature.getName()) : imageKey;
		return getImageDescriptor(key == null ? (signature.isRuleOrOperation() ? "leafRule" : "f") : key);
	}

	public Image getImage() {
		Signature signature = this.signature.get();
		String key = imageKey == null ? IImageKeys.NAME2IMG.get(signature.getName()) : imageKey;
		return getImage(key == null ? (signature.isRuleOrOperation() ? "leafRule" : "f") : key);
	}

	public static ImageDescriptor getImageDescriptor(String key) {
		// Bare keys map to /icons/cga_64x64/<key>.png, while keys starting with /icons/ are used
		// as paths. Both load at 16 by 16 and are cached under the resolved path, so "f" and
		// "/icons/cga_64x64/f.png" share one entry.
		String imgName = key.startsWith("/icons/") ? key : "/icons/cga_64x64/"+key+".png";
		ImageDescriptor result = key2imageDesc.get(imgName);
		if (result == null) {
			result = ImageRegistry.getPluginImageDescriptor(Activator.ID, imgName, 16, 16);
			key2imageDesc.put(imgName, result);
		}
		return result;
	}

	/**
	 * Uses the same path rule and caching as getImageDescriptor, but keeps the created Image
	 * objects in a separate map.
	 */
	public static Image getImage(String key) {
		String imgName = key.startsWith("/icons/") ? key : "/icons/cga_64x64/" + key + ".png";
		Image result = key2image.get(imgName);
		if (result == null) {
			result = ImageRegistry.getPluginImage(Activator.ID, imgName, 16, 16);
			key2image.put(imgName, result);
		}
		return result;
	}

	@Override
	public String getLabel(Object object) {
		return toDeclarationString();
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public Object getParent(Object object) {
		return parent;
	}

	public void setImage(String key) {
		imageKey = key;
	}

	/**
	 * Built once and cached. A one-parameter unary operator gives the name followed by its default
	 * value, and a two-parameter binary operator gives "x op y" with spaces. Anything else gives
	 * name(d0, d1), or the bare name when there are no parameters.
	 */
	public String toInvoactionString() {
		if (invocationString == null) {
			Signature signature = this.signature.get();
			StringBuilder sb = new StringBuilder();
			if (signature.getParamCount() == 1 && CGACommon.UNARY_OPS.contains(signature.getName())) {
				sb.append(signature.getName());
				sb.append(signature.getParamDefaultValueString(0));
			} else if (signature.getParamCount() == 2 && CGACommon.BINARY_OPS.contains(signature.getName())) {
				sb.append(signature.getParamDefaultValueString(0));
				sb.append(' ');
				sb.append(signature.getName());
				sb.append(' ');
				sb.append(signature.getParamDefaultValueString(1));
			} else {
				sb.append(signature.getName());
				if (signature.getParamCount() > 0) {
					sb.append('(');
					for (int i = 0; i < signature.getParamCount(); i++) {
						if (i != 0) sb.append(", ");
						sb.append(signature.getParamDefaultValueString(i));
					}
					sb.append(')');
				}
			}
			setInvocationString(sb.toString());
		}
		return invocationString;
	}

	/**
	 * Parameter names are joined with ',' and no space, for example name(a,b), unlike the
	 * invocation string; the result is built once and cached.
	 */
	public String toDeclarationString() {
		if (declarationString == null) {
			Signature signature = this.signature.get();
			StringBuilder sb = new StringBuilder();
			sb.append(signature.getName());
			if (signature.getParamCount() > 0) {
				sb.append('(');
				for (int j = 0; j < signature.getParamCount(); j++) {
					if (j > 0) {
						sb.append(',');
					}
					sb.append(signature.getParamName(j));
				}
				sb.append(')');
			}
			setDeclarationString(sb.toString());
		}
		return declarationString;
	}

	/**
	 * A set value replaces the cached string; setting null makes the next call rebuild it.
	 */
	public void setDeclarationString(String declarationString) {
		this.declarationString = declarationString;
	}

	public void setInvocationString(String invocationString) {
		this.invocationString = invocationString;
	}

	/**
	 * Splits on '$' and parses each piece in order, so "A;$B;" yields two Signatures.
	 */
	public static Signature[] getSignatures(String sourceStr) {
		List<Signature> lst = new ArrayList<Signature>();
		for (String signature : TextUtilities.split(sourceStr, '$')) {
			lst.add(Signature.forString(signature));
		}
		return lst.toArray(new Signature[lst.size()]);
	}

	/**
	 * Returns the existing wrapper for this exact Signature object, or creates and caches one, so
	 * a parent, image key or strings set on it are seen by later callers.
	 */
	public static SignatureEx get(Signature signature) {
		SignatureEx result = sig2ex.get(signature);
		if (result == null) {
			result = new SignatureEx(signature);
			sig2ex.put(signature, result);
		}
		return result;
	}
}
