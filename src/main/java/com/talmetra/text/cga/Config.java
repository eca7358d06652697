/*
 * Sets up CGA syntax-highlighting tokens and builds the CGA editor's source viewer configuration.
 * runOnSWTThread assigns each CGAScanner token a colour and font style; if a step fails, the
 * remaining tokens are left as they were. newSourceViewerConfiguration loads the configuration
 * class by name and calls its (ICGAEditor, IPreferenceStore) constructor reflectively.
 */
package com.talmetra.text.cga;

import com.esri.cgapp.CGAScanner;
import com.talmetra.lang.cga.Activator;

import java.lang.reflect.Constructor;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.Log;
import org.corebounce.threads.ISWTInitializer;
import org.corebounce.util.ClassUtilities;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.ui.texteditor.MarkerUtilities;

public class Config implements ISWTInitializer {
  /**
   * Taken from the plug-in activator when this class initialises, and used only to report a failed
   * viewer configuration.
   */
  private final static Log log = Activator.getDefault().log;
  public static final String CONTEXT_ID = "CGA";
  public static final int RECONCIL_DELAY = 1000;
 
  @Override
  public void runOnSWTThread() {
    try {
      // Any Throwable from token setup is dropped without logging, so the SWT initializer never
      // fails.
      staticInit();
    } catch (Throwable e) {
      return;
    }
  }
  
  private static void staticInit()
  {
    CGAScanner.DEFAULT = new Token(new TextAttribute(ColorRegistry.getSWTColor(0, 0, 0)));
    CGAScanner.KEYWORD =new Token(new TextAttribute(ColorRegistry.getSWTColor(127, 0, 85) , null, SWT.BOLD));
    CGAScanner.ATTR = new Token(new TextAttribute(ColorRegistry.getSWTColor(0, 0, 192) , null, SWT.ITALIC));
    CGAScanner.CONSTANT = new Token(new TextAttribute(ColorRegistry.getSWTColor(0, 128, 0) , null, SWT.ITALIC));
    CGAScanner.FUNCTION = new Token(new TextAttribute(ColorRegistry.getSWTColor(0, 0, 192)));
    CGAScanner.ANNOTATION = new Token(new TextAttribute(ColorRegistry.getSWTColor(63, 95, 192)));
    CGAScanner.BULTIN_FUNCTION = new Token(new TextAttribute(ColorRegistry.getSWTColor(0, 0, 192), null, SWT.BOLD));
    CGAScanner.OPERATION = new Token(new TextAttribute(ColorRegistry.getSWTColor(96, 0, 96)));
    CGAScanner.BULTIN_OPERATION = new Token(new TextAttribute(ColorRegistry.getSWTColor(96, 0, 96), null, SWT.BOLD));
      
    @SuppressWarnings("unused")
    Class<?> ignore;
    ignore = MarkerUtilities.class; // reference MarkerUtilities so its class gets loaded
  }

  public static SourceViewerConfiguration newSourceViewerConfiguration(ICGAEditor editor, IPreferenceStore store) {
    ClassLoader cl = ClassUtilities.getGlobalClassloader();
    // Loaded by name through the global class loader, so this package has no compile-time
    // reference to the editor class.
    String classname = "com.talmetra.lang.cga.editor.CGAConfiguration";
    try {
      @SuppressWarnings("unchecked")
      Class<? extends SourceViewerConfiguration> cls = (Class<? extends SourceViewerConfiguration>) cl.loadClass(classname);
      // Needs a public constructor taking exactly (ICGAEditor, IPreferenceStore); otherwise this
      // throws and the method returns null.
      Constructor<? extends SourceViewerConfiguration> ctor = cls.getConstructor(ICGAEditor.class, IPreferenceStore.class);
      return ctor.newInstance(editor, store);
    } catch (Throwable e) {
      log.severe("Can't initialize CGAConfiguration - PLEASE REPORT", e);
      // Any failure to load, look up or construct yields null, which callers must handle.
      return null;
    }
  }

}
