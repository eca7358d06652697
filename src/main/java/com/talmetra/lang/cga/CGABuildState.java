/*
 * Compiles one CGA source and caches the outcome. The source is either a workspace file read
 * through a shared text file buffer or a plain string. compile reuses the last result while
 * CompilationResult.isValid holds against file and import timestamps; otherwise compileInternal
 * recompiles under a global build lock, writes or deletes the CGB file and turns problems into
 * workspace markers. Each compiled state is queued for CompiledNotifier, which refreshes its
 * scanner word lists and fires listeners later on the SWT thread. Each state also has its own
 * lock, which collectImports and getDirectDependencies take on other states with a timeout before
 * reading their imports.
 */
package com.talmetra.lang.cga;

import com.esri.cgac.CGAC;
import com.esri.cgapp.CGAScanner;
import com.esri.gc.Builtins;
import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAFunctionCompiler;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.backend.ByteCodeBackend;
import com.esri.lang.cga.backend.CompilerOptions;
import com.talmetra.cityengine.version.CEFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.antlr.runtime.tree.Tree;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.inspectors.Inspector;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.Trace;
import org.corebounce.threads.Exec;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.util.RegionXFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.texteditor.MarkerUtilities;

public final class CGABuildState implements ICGABuildState {

	/**
	 * Updates the scanner word lists of freshly compiled build states and notifies their listeners.
	 */
	private static final class CompiledNotifier extends SWTAsyncExecOnce {
		/**
		 * Drains the whole shared queue at once, so states queued by several compilations before
		 * this runs are handled in one pass; a state whose environment is null gets no word update
		 * and no event.
		 */
		public void runOnSWTThread() {
			final List<CGABuildState> tmp= new ArrayList<CGABuildState>();

			compiled.drainTo(tmp);

			for (CGABuildState state : tmp) {
				final CGAFunctionEnvironment env= state.lastResult.env;

				if (env != null) {
					final List<String> attrs= new ArrayList<String>();
					final List<String> consts= new ArrayList<String>();
					final List<String> functions= new ArrayList<String>();
					final List<String> rules= new ArrayList<String>();

					// Declared definitions are sorted by kind: attributes, constants, and all
					// others, which count as functions for highlighting.
					for (Style s : env.getStyles())
						for (Definition d: s.getDeclaredDefinitions(9, 1))
							if (d.isAttribute())
								attrs.add(d.getName());
							else if (d.isConst())
								consts.add(d.getName());
							else
								functions.add(d.getName());

					// Builtins that are rules or operations go to the rule list and every other
					// builtin goes to the function list.
					for (Signature b : env.getBuiltins())
						if (b.isRuleOrOperation())
							rules.add(b.getName());
						else
							functions.add(b.getName());

					// Only full CGA environments add the second group of declared definitions as
					// rule names; function environments skip it.
					if (env instanceof CGAEnvironment) {
						for (Style s : env.getStyles()) {
							for (Definition d : s.getDeclaredDefinitions(9, 8))
								rules.add(d.getName());
						}
					}

					// The words are set before the event fires, so listeners run after the scanner
					// already holds the new lists.
					state.scanner.setWords(attrs, consts, functions, rules);
					state.fireCompiled(env);
				}
			}
		}
	}

	/**
	 * Milliseconds, as passed to tryLock when other build states are locked while walking imports.
	 */
	static final int LOCK_TIMEOUT= 5000;

	static boolean DBG= false;

	private final static Log log= Activator.getDefault().log;

	/**
	 * Shared by all instances: compileInternal adds to it and CompiledNotifier drains it.
	 */
	final static LinkedBlockingQueue<CGABuildState> compiled= new LinkedBlockingQueue<CGABuildState>();

	private static final SWTAsyncExecOnce compiledNotifier= new CompiledNotifier();

	/**
	 * Per-state lock; lock() and tryLock() both wait for the CE library install before taking it.
	 */
	private final ReentrantLock lock= new ReentrantLock();

	private final XFile cgaFile;

	/**
	 * File timestamp last seen by getDirectDependencies; starting at -1 lets the first isModified
	 * check normally report a change.
	 */
	private long lastModified= -1;

	/**
	 * Mutated in place by compileInternal; compile hands out copies so callers keep a stable
	 * snapshot.
	 */
	CompilationResult lastResult= new CompilationResult(null, null);

	/**
	 * Direct imports.
	 */
	private List<XFile> directImports;

	/**
	 * Source text of the last compile that got past environment setup; compile compares it with
	 * new source to decide whether to reuse the result.
	 */
	String cga;

	private final ListenerList<ICGACompilerListener> compilerListeners= new ListenerList<ICGACompilerListener>();

	private final IDocument document;

	final CGAScanner scanner= new CGAScanner();

	/**
	 * Holds the CGB file's timestamp or the wall-clock time after a compile; isValid and the CGB
	 * check compare import timestamps against it.
	 */
	long successfulCompileTS;

	long lastCompileTS;

	/**
	 * Static, so compileInternal runs for only one build state at a time across all instances.
	 */
	private static ReentrantLock buildLock= new ReentrantLock();

	/**
	 * Counter that keeps generated class names distinct across getClass calls.
	 */
	private static int clsCount;

	/**
	 * @throws NullPointerException
	 */
	public CGABuildState(String cgaSource) {
		if (cgaSource == null)
			throw new NullPointerException("cgaSource == null");

		this.cgaFile= null;
		this.document= new Document(cgaSource);
	}

	/**
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public CGABuildState(XFile cgaFile) {
		if (cgaFile == null)
			throw new NullPointerException("cgaFile == null");
		if (!cgaFile.isReadable())
			throw new IllegalArgumentException(MessageFormat.format(
					cgaFile.exists() ? "''{0}'' is not readable as CGA file" : "''{0}'' does not exist",
					cgaFile.getFullPath()));

		this.cgaFile= cgaFile;

		// Connecting shares the buffer's document with other users of the same file; dispose
		// disconnects to balance this connect.
		final ITextFileBufferManager manager= FileBuffers.getTextFileBufferManager();
		IDocument document= null;

		try {
			manager.connect(cgaFile.getFullPath(), LocationKind.IFILE, new NullProgressMonitor());

			final ITextFileBuffer tb= manager.getTextFileBuffer(cgaFile.getFullPath(), LocationKind.IFILE);

			document= tb.getDocument();
		} catch (Throwable t) {
			document= null;

			log.warning(t);
		}

		this.document= document;
	}

	public void dispose() {
		if (cgaFile != null)
			try {
				FileBuffers.getTextFileBufferManager().disconnect(cgaFile.getFullPath(), LocationKind.IFILE, null);
			} catch (Throwable t) {
				log.warning(t);
			}
	}

	void fireCompiled(final CGAFunctionEnvironment env) {
		if (cgaFile.exists()) {
			CGAGlobalBuildState.getDefault().fireCompiled(cgaFile, cga, env);

			compilerListeners.forEach((listener) -> listener.compiled(cgaFile, cga, env));
		}
	}

	CompilationResult compile(String source) throws IOException {
		assert source != null;

		// Reuses the cached result only when it is still valid and the text is identical; a copy
		// is returned because later compiles overwrite lastResult's fields.
		if (lastResult.isValid(cgaFile, this) && source.equals(cga))
			return new CompilationResult(lastResult);

		return compileInternal(source);
	}

	/**
	 * Depth-first walk over imports. The set doubles as the visited list, so cycles and shared
	 * imports are visited once. An import whose state cannot be locked within LOCK_TIMEOUT is
	 * skipped together with its own imports.
	 */
	private void collectImports(Set<XFile> collection) throws IOException {
		if (directImports == null)
			updateImports();

		for (XFile i : directImports) {
			if (!collection.add(i))
				continue;

			final CGABuildState buildState= CGAGlobalBuildState.getDefault().getBuildState(i);

			if (buildState.tryLock(LOCK_TIMEOUT))
				try {
					buildState.collectImports(collection);
				} finally {
					buildState.unlock();
				}
		}
	}

	boolean allImportsAreOlder(final long ts) throws IOException {
		final Set<XFile> allImports= new HashSet<XFile>();

		collectImports(allImports);

		// A ts of zero or less accepts every timestamp, so the method returns true; with ts=1000,
		// any import modified at 1001 makes it false.
		for (XFile c : allImports)
			if (ts > 0 && c.lastModified() > ts)
				return false;

		return true;
	}

	private CompilationResult compileInternal(String src) throws IOException {
		Trace.m(false);

		CGAFunctionEnvironment env= null;

		// Taken before compiling, so a source saved during the compile later counts as newer than
		// this compile.
		lastCompileTS= System.currentTimeMillis();

		try {
			// Old markers are cleared first; a failure here is ignored so compilation still runs.
			cgaFile.deleteMarkers("com.talmetra.lang.cga.error", true, IResource.DEPTH_ZERO);
		} catch (Throwable t) {
		}

		buildLock.lock();
		try {
			// The file extension alone picks the environment: ".cga" gives a full CGA environment,
			// anything else a function environment.
			env= TextUtilities.hasFileExtension(cgaFile.getName(), "cga") ?
					new CGAEnvironment(this) :
					new CGAFunctionEnvironment(this);

			try {
				// Cleared up front so a compile that throws leaves no stale CGB in the result.
				lastResult.cgb= null;

				if (env instanceof CGAEnvironment) {
					CGACompiler.compile(env, src);

					if (!env.getProblems().has(CGAProblem.ERROR)) {
						final XFile cgb= getCGBPath(cgaFile);

						// Example: if the CGB is dated 900 and the source 1000, the source is not
						// older, so the CGB is regenerated; a missing CGB or any import newer than
						// the CGB also triggers regeneration.
						if (cgb.exists())
							successfulCompileTS= cgb.lastModified();

						// regenerate the CGB if it is missing or older than the source or any import
						if (!cgb.exists() || cgaFile.lastModified() >= successfulCompileTS || !allImportsAreOlder(successfulCompileTS)) {
							// Polling of the target file is suspended while it is written and
							// restored in the finally block even if generation throws.
							Inspector.preventPolling(XFile.getFile(cgb));
							try {
								final ByteArrayOutputStream out= new ByteArrayOutputStream();
								final CompilerOptions options= new CompilerOptions(
										cgaFile.getAbsolutePath(),
										ByteCodeBackend.cleanForClassName(cgaFile),
										CompilerOptions.OPT_FULL);
								final ByteCodeBackend backend= ByteCodeBackend.getBackend(Builtins.class);

								CGAC.generateCode(env, backend, options, out, CGAGlobalBuildState.getCGACOut());

								// Empty generator output removes the CGB instead of leaving a
								// zero-length file.
								if (out.size() == 0) 
									cgb.delete();
								else {
									IOUtilities.copy(out.toByteArray(), cgb.getOutputStream(), true);

									// The parent folder is refreshed so the workspace sees the new
									// CGB.
									WorkspaceResources.refresh(XFile.getIResource(cgb).getParent(), Exec.SYNC);
								}
							} finally {
								Inspector.allowPolling(XFile.getFile(cgb));
							}

							if (env instanceof CGAEnvironment)
								if (!env.getProblems().has(CGAProblem.ERROR))
									CGAGlobalBuildState.getDefault().addFile(cgaFile);
						}

						lastResult.cgb= cgb.exists() ? cgb : null;
					} else {
						// On errors any existing CGB is deleted, so no binary from an older
						// successful build remains.
						final XFile cgb= getCGBPath(cgaFile);
						if (cgb.exists()) {
							cgb.delete();

							WorkspaceResources.refresh(XFile.getIResource(cgb).getParent(), Exec.SYNC);
						}
					}
				} else
					CGAFunctionCompiler.compile(env, src, false);

				// Reached only if compilation did not throw; otherwise lastResult keeps the
				// previous environment.
				lastResult.env= env;
				this.cga= src;

				// Queue first, then schedule the notifier, so the drain on the SWT thread finds
				// this state.
				compiled.add(this);

				// Overwrites the CGB timestamp taken above with the current time, for function
				// environments as well.
				successfulCompileTS= System.currentTimeMillis();

				compiledNotifier.asyncExec();

				// Direct imports are rebuilt from the environment's local imports after every
				// compile that gets this far.
				directImports= new ArrayList<XFile>();

				final List<Import> imports= env.getLocalImports();

				for (Import im : imports)
					CollectionUtilities.addAll(directImports, im.getDefiningFile());
			} catch (Exception e) {
				// An exception is recorded as a problem on the compilation unit; the finally block
				// then turns every problem into a marker either way.
				if (env != null)
					env.problem(env.getCompilationUnit(), e);
			} finally {
				if (env != null)
					addProblems(env.getProblems().getAll(CGAProblem.ALL));
			}

			// When compilation threw before lastResult.env was set, this returns the previous
			// environment with a null CGB.
			return new CompilationResult(lastResult.env, lastResult.cgb);
		} finally {
			buildLock.unlock();
		}
	}

	/**
	 * Replaces the text after the last dot with "cgb" and maps the rules folder to the bin folder
	 * for both separator styles. It creates the parent folder if it is missing and refreshes the
	 * project, ignoring failures.
	 */
	public static XFile getCGBPath(XFile cgaFile) {
		String path= cgaFile.getAbsolutePath();
		final int i= path.lastIndexOf('.');
		if (i > 0)
			path= path.substring(0, i) + ".cgb";

		final XFile cgbFile= XFile.get(patchPath(patchPath(path, "/"), "\\"));

		if (!cgbFile.getParentFile().exists()) {
			cgbFile.getParentFile().mkdirs();

			try {
				final IProject project= cgbFile.getProject();

				if (project != null)
					WorkspaceResources.refresh(project, Exec.SYNC);
			} catch (Throwable ignore) {
			}
		}

		return cgbFile;
	}

	/**
	 * Replaces the last rules folder segment of the path by the bin folder.
	 */
	private static String patchPath(String path, final String separator) {
		// Only the last occurrence is replaced: with R as CEFolder.RULES and B as CEFolder.BIN,
		// "/p/R/x/R/a.cgb" becomes "/p/R/x/B/a.cgb".
		final String rules= separator + CEFolder.RULES + separator;

		final int i= path.lastIndexOf(rules);
		if (i >= 0)
			path= path.substring(0, i) + separator + CEFolder.BIN + separator + path.substring(i + rules.length());

		return path;
	}

	/**
	 * Problems without a source or defining file are dropped. Others become markers on this file:
	 * local problems use their own positions, while problems from other files are placed by the
	 * tree node's line and column in this document, with the defining file and line appended to
	 * the message.
	 */
	void addProblems(final Collection<CGAProblem> problems) {
		for (CGAProblem problem : problems) {
			if (problem.getSource() == null)
				continue;

			final XFile definingFile= problem.getSource().getDefiningFile();

			if (definingFile == null)
				continue;

			final Map<String, Object> m= new HashMap<String, Object>();

			if (definingFile.equals(cgaFile)) {
				MarkerUtilities.setLineNumber(m, problem.getLineOneBased());
				MarkerUtilities.setCharStart(m, problem.getCharStart());
				MarkerUtilities.setCharEnd(m, problem.getCharEnd());
				MarkerUtilities.setMessage(m, problem.getMessage());
			} else {
				final Tree t= problem.getSource().getTreeNode();

				final int n= t.getLine();

				// A line below 1 means no usable position, so the marker covers the first
				// character.
				if (n < 1) {
					MarkerUtilities.setLineNumber(m, 1);
					MarkerUtilities.setCharStart(m, 0);
					MarkerUtilities.setCharEnd(m, 1);
				} else {
					MarkerUtilities.setLineNumber(m, n);

					// getLineStart is zero-based while n is one-based: for n=3, a line offset of
					// 20 and column 4, the marker spans from 24 to 24 plus the token length.
					final int s= getLineStart(n - 1) + t.getCharPositionInLine();

					MarkerUtilities.setCharStart(m, s);
					MarkerUtilities.setCharEnd(m, s + t.getText().length());
				}

				MarkerUtilities.setMessage(m, problem.getMessage() + " (" + definingFile.getFullPath() + ":"
						+ problem.getLineOneBased() + ")");
			}

			// ERROR and WARNING map to their marker severities; every other level becomes INFO.
			m.put(IMarker.SEVERITY,
					problem.getLevel() == CGAProblem.Level.ERROR ?
							IMarker.SEVERITY_ERROR :
							problem.getLevel() == CGAProblem.Level.WARNING ?
									IMarker.SEVERITY_WARNING :
									IMarker.SEVERITY_INFO);

			try {
				MarkerUtilities.createMarker(XFile.getIResource(cgaFile), m, "com.talmetra.lang.cga.error");
			} catch (Throwable t) {
				log.warning(t);
			}
		}
	}

	void unlock() {
		lock.unlock();
	}

	void lock() {
		CELibProjectNature.blockUntilCELibIsInstalled();

		lock.lock();
	}

	boolean tryLock(final int timeout) {
		try {
			CELibProjectNature.blockUntilCELibIsInstalled();

			// Returns false both on timeout and when the wait is interrupted.
			return lock.tryLock(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * String-based states never report a change.
	 */
	private boolean isModified() {
		if (cgaFile == null)
			return false;

		return lastModified != cgaFile.lastModified();
	}

	CompilationResult getCompilation(String source) throws IOException {
		if (source == null)
			source= getCGASourceCode();

		return compile(source);
	}

	boolean hasEnvironment() {
		return lastResult.env != null ? true : false;
	}

	void removeCompilerListener(final ICGACompilerListener l) {
		compilerListeners.remove(l);
	}

	void addCompilerListener(final ICGACompilerListener l) {
		compilerListeners.add(l);
	}

	/**
	 * Zero-based line; returns -1 for a negative line or when the document cannot answer,
	 * including a null document.
	 */
	public int getLineStart(final int line) {
		try {
			if (line < 0)
				return -1;

			return document.getLineOffset(line);
		} catch (Throwable t) {
			return -1;
		}
	}

	public int getNumberOfLines() {
		return document.getNumberOfLines();
	}

	@Override
	public XFile getFile() {
		return cgaFile;
	}

	/**
	 * Equality and the hash depend on the file only, so all string-based states (null file) are
	 * equal and hash to 0.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CGABuildState) {
			final CGABuildState other= (CGABuildState) obj;

			if (Objects.equals(cgaFile, other.cgaFile))
				return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		if (cgaFile == null)
			return 0;

		return cgaFile.hashCode();
	}

	public String getName() {
		return cgaFile.getName();
	}

	@Override
	public String toString() {
		return TextUtilities.toString(cgaFile.getFullPath());
	}

	void updateImports() throws IOException {
		// Prefers the last compiled source and falls back to the current document text.
		this.directImports= CGACompiler.getImports(this, this.cga != null ?
				this.cga :
				getCGASourceCode());
	}

	/**
	 * Finds the states that depend on this .cga file; other extensions give an empty set. For the
	 * CE library rule file, every other lockable state counts. Otherwise it collects states whose
	 * direct imports contain this file, first refreshing the imports of states whose file changed.
	 * States not lockable within LOCK_TIMEOUT are logged and skipped, and errors are swallowed.
	 */
	public Set<XFile> getDirectDependencies() {
		if (TextUtilities.hasFileExtension(getFile().getName(), "cga")) {
			final boolean isCELib= CELibProjectNature.getCELibRuleFile().equals(getFile());

			final Set<XFile> out= new HashSet<XFile>();

			for (CGABuildState state : CGAGlobalBuildState.getDefault().getAllBuildStates())
				if (state.tryLock(LOCK_TIMEOUT))
					try {
						if (isCELib) {
							if (state != this)
								out.add(state.getFile());
						} else {
							if (state.directImports == null)
								state.updateImports();

							if (state.isModified()) {
								state.lastModified= state.cgaFile.lastModified();

								// A changed timestamp alone only updates lastModified; the cached
								// environment, the CGB and the imports are dropped only if the
								// content differs from the last compiled source.
								if (!state.getFile().readFullyString().equals(state.cga)) {
									state.lastResult.env= null;

									final XFile cgbFile= CGABuildState.getCGBPath(state.cgaFile);
									if (cgbFile != null)
										cgbFile.delete();

									state.updateImports();
								}
							}

							for (XFile c : state.directImports)
								if (c.equals(getFile()))
									out.add(state.getFile());
						}
					} catch (Throwable e) {
					} finally {
						state.unlock();
					}
				else
					log.warning("Could not get dependencies of '" + state.getFile().getFullPath() + "'", new Throwable());

			return out;
		} else
			return Collections.emptySet();
	}

	public CGAScanner getCGAScanner() {
		return scanner;
	}

	/**
	 * String-based states always count as existing.
	 */
	public boolean exists() {
		if (cgaFile != null)
			if (!cgaFile.exists())
				return false;
		return true;
	}

	@Override
	public String getCGASourceCode() {
		return document.get();
	}

	@Override
	public XFile getDefiningFile() {
		return cgaFile;
	}

	@Override
	public CGAFunctionEnvironment getCGAEnvironment() throws IOException {
		return CGAGlobalBuildState.getDefault().getCGAEnvironment(cgaFile);
	}

	public XFile getCGB() throws IOException {
		return CGAGlobalBuildState.getDefault().getCGB(cgaFile);
	}

	public XFile getReferringFile() {
		return cgaFile;
	}

	public boolean isBuiltin() {
		return false;
	}

	@Override
	public RegionXFile getFullRegion() {
		return new RegionXFile(cgaFile, 0, 0, document.getLength());
	}

	public Tree getTreeNode() {
		return null;
	}

	public String getPrefix() {
		return "";
	}

	@Override
	public RegionXFile getRegion() {
		return getFullRegion();
	}

	public int getLength() {
		return document.getLength();
	}

	public IDocument getDocument() {
		return this.document;
	}

	/**
	 * Returns "" when the range is outside the document or the read fails.
	 */
	public String get(int charStart, int length) {
		try {
			return getDocument().get(charStart, length);
		} catch (Throwable t) {
			return "";
		}
	}

	/**
	 * Compiles the last compiled source, not the current document, into a fresh function
	 * environment. It generates a class named "_", the cleaned file name and a counter, and
	 * defines it in a new loader whose parent is funcClass's loader. Returns null when the compile
	 * reports errors.
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public <T extends FunctionEvaluation> Class<? extends T> getClass(Class<T> funcClass)
			throws IOException, ClassNotFoundException, CGAException.CannotEvaluate, CGAException.IllegalType,
			CGAException.IllegalParameter, CGAException.UnexpectedToken, CGAException.BackendError {

		final CGAFunctionEnvironment env= new CGAFunctionEnvironment(this);

		CGAFunctionCompiler.compile(env, cga, true);

		if (!env.getProblems().has(CGAProblem.ERROR)) {
			final ByteArrayOutputStream b= new ByteArrayOutputStream();
			final DataOutputStream out= new DataOutputStream(b);

			final String className= "_" + ByteCodeBackend.cleanForClassName(cgaFile) + (clsCount++);

			final CompilerOptions options= new CompilerOptions("", className, funcClass, EnumSet.of(CompilerOptions.Option.INLINE, CompilerOptions.Option.NO_ATTR_LOOKUP));

			options.genAccessor("_$elevation", "elevation");
			
			((ByteCodeBackend) env.backendInfo).generateClass(env, options, out);

			final byte[] classBytes= b.toByteArray();

			// The class is defined in the anonymous loader's initializer, so the loadClass call
			// that follows finds it in that loader.
			return (Class<? extends T>) new ClassLoader(funcClass.getClassLoader()) {
				{
					defineClass(null, classBytes, 0, classBytes.length);
				}
			}.loadClass(className);
		}

		return null;
	}

	public Style getStyle() {
		throw new UnsupportedOperationException();
	}

	public List<XFile> getDirectImports() {
		return directImports;
	}

	/**
	 * Mutable holder for an environment and its CGB; compileInternal edits the fields of the
	 * cached instance directly.
	 */
	static class CompilationResult {

		public CGAFunctionEnvironment env;

		public XFile cgb;

		public CompilationResult(CGAFunctionEnvironment env, XFile cgb) {
			this.env= env;
			this.cgb= cgb;
		}

		public CompilationResult(CompilationResult c) {
			this.env= c.env;
			this.cgb= c.cgb;
		}

		/**
		 * Null environments are invalid, and function environments are always valid. A CGA
		 * environment with errors and no CGB stays valid if the last compile is no older than the
		 * source and no import changed since then. Any other case needs a CGB at least as new as
		 * the source and imports older than successfulCompileTS.
		 */
		public boolean isValid(XFile cga, CGABuildState state) throws IOException {
			if (env == null || env instanceof CGAEnvironment) {
				if (env == null)
					return false;

				if (cgb == null || !cgb.exists())
					if (env.getProblems().has(CGAProblem.ERROR))
						if (state.lastCompileTS >= cga.lastModified()) {
							if (env.getImports().isEmpty() || state.allImportsAreOlder(state.lastCompileTS))
								return true;
						} else
							return false;

				if (cgb == null || !cgb.exists() || cgb.lastModified() < cga.lastModified())
					return false;

				if (env.getImports().isEmpty() || state.allImportsAreOlder(state.successfulCompileTS))
					return true;

				return false;
			}

			return true;
		}
	}
}
