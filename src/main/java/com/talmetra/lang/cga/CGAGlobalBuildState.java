/*
 * Keeps one per-file compile state map for the workspace and a background loop that recompiles
 * queued files and their imports. getDefault creates the shared instance and registers it as a
 * workspace resource listener, and the constructor schedules run() on ExecDomain.THREAD. Removing
 * a .cga or .ceattr file drops its state. Callers queue files with addFile, and run() drains that
 * queue about once a second. Lookups create CGABuildState objects lazily under this object's
 * monitor, while each compile runs under that state's own lock, taken by the getAndLock helpers
 * and released in finally blocks.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.CGAException;
import com.esri.lang.cga.CGAProblem;
import com.esri.lang.cga.ICGABuildState;
import com.esri.lang.cga.ICGABuildStateProvider;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.NullOutputStream;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.Trace;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.BooleanUtilities;
import org.corebounce.util.RefUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;

public final class CGAGlobalBuildState implements ICGABuildStateProvider, Runnable, IResourceChangeListener,
        IResourceDeltaVisitor {

    /**
     * File extension, without the dot, that visit() treats like cga when the state of a removed
     * file must be dropped.
     */
    public static final String              CEATTR_EXT          = "ceattr";
    public static final String              CEATTR_EXT_WITH_DOT = "." + CEATTR_EXT;

    /**
     * Passed to Trace.m in addFile; being false, it keeps that tracing off.
     */
    final static boolean                    DBG                 = false;
    private static final Log                log                 = Activator.getDefault().log;

    /**
     * Shared instance created lazily by getDefault(); dispose() unregisters it from the workspace
     * but leaves this reference set.
     */
    private static CGAGlobalBuildState      STATE               = null;

    /**
     * Files waiting for the background pass, guarded by this object's monitor. The LinkedHashSet
     * drops repeats, so a file added twice before a pass is compiled once, in order of its first
     * addition.
     */
    private final Set<XFile>                buildSet            = new LinkedHashSet<>();
    /**
     * Build states keyed by file and created on first lookup; entries leave only through clear(),
     * clear(XFile) or the pruning in getAllBuildStates.
     */
    private final Map<XFile, CGABuildState> file2state          = new HashMap<>();
    /**
     * Build states keyed by string id instead of file; only clear() empties it, and
     * getAllBuildStates returns these without an existence check.
     */
    private final Map<String, CGABuildState> id2state            = new HashMap<>();
    /**
     * Listeners registered with a null file; fireCompiled notifies each one.
     */
    private final ListenerList<ICGACompilerListener> compilerListeners  = new ListenerList<>();

    /**
     * Each instance starts its own endless run() loop asynchronously at construction.
     */
    public CGAGlobalBuildState() {
        ExecDomain.THREAD.schedule(this, Exec.ASYNC);
    }

    /**
     * Creates the instance and registers the resource listener only on the first call; later calls
     * return the same object.
     */
    public static CGAGlobalBuildState getDefault() {
        if (STATE == null) {
            STATE = new CGAGlobalBuildState();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(STATE);
        }

        return STATE;
    }

    /**
     * Empties the queue and disposes every file-keyed state before emptying both maps; id-keyed
     * states are removed without dispose.
     */
    public synchronized void clear() {
        buildSet.clear();

        for (CGABuildState buildState : file2state.values())
            buildState.dispose();

        file2state.clear();
        id2state.clear();
    }

    public Set<XFile> getDependentFiles(final XFile root) {
        return addDependentFiles(root, new HashSet<>());
    }

    /**
     * Adds the direct dependencies of root to result, then recurses into each of them, giving the
     * transitive closure of imports. Recursion continues only when CollectionUtilities.addAll
     * returns true; otherwise result is returned as it stands. Example: if a imports b and b
     * imports c, the call for a yields {b, c}. Each visited file gets a build state if it had
     * none.
     */
    public Set<XFile> addDependentFiles(final XFile root, final Set<XFile> result) {
        final Set<XFile> imports = getBuildState(root).getDirectDependencies();
        if (!RefUtilities.emptyOrNull(imports))
            if (CollectionUtilities.addAll(result, imports)) {
                for (final XFile file : imports)
                    addDependentFiles(file, result);
                return result;
            } else
                return result;
        return result;
    }

    public synchronized void addFile(final XFile file) {
        Trace.m(DBG, file);
        buildSet.add(file);
    }

    @Override
    public synchronized CGABuildState getBuildState(final XFile file) {
        CGABuildState buildState = file2state.get(file);
        if (buildState == null)
            file2state.put(file, buildState = new CGABuildState(file));
        return buildState;
    }

    /**
     * Works like the file lookup but is keyed by id. The file string is used only when the state
     * is first created, so a later call with the same id and another file returns the first state.
     */
    public synchronized CGABuildState getBuildState(final String id, final String file) {
        CGABuildState buildState = id2state.get(id);
        if (buildState == null)
            id2state.put(id, buildState = new CGABuildState(file));
        return buildState;
    }

    /**
     * Blocks until the state's lock is held; the caller must unlock it, and every caller here does
     * so in a finally block.
     */
    private CGABuildState getAndLockBuildState(final XFile file) {
        CGABuildState buildState;
        buildState = getBuildState(file);
        buildState.lock();
        return buildState;
    }

    /**
     * Tries the lock five times, each try waiting timeout / 10 (at least 1) and followed by a
     * sleep of the same length, so the total is about the timeout. For 1000 that means five tries
     * of 100 with sleeps of 100. An exception from tryLock counts as a failed try, and null is
     * returned when no try succeeds.
     */
    private CGABuildState getAndLockBuildState(final XFile file, final int timeout) {
        CGABuildState buildState;
        buildState = getBuildState(file);
        final int wait = Math.max(timeout / 10, 1);
        for (int i = 0; i < 5; i++) {
            try {
                if (buildState.tryLock(wait))
                    return buildState;
            } catch (final Throwable t) {
                ;
            }
            ThreadUtilities.sleep(wait);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends CGAFunctionEnvironment> T getCGAEnvironment(final XFile file) throws IOException {
        if (file != null && file.exists()) {
            return (T) getCGAEnvironment(file, null);
        } else
            return null;
    }

    /**
     * A null or missing file gives null; otherwise the freshness check of getCGB(file, null)
     * applies.
     */
    public XFile getCGB(final XFile file) throws IOException {
        if (file != null && file.exists()) {
            return getCGB(file, null);
        } else
            return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends CGAFunctionEnvironment> T getCGAEnvironment(final XFile file, final String source)
            throws IOException {
        final CGABuildState buildState = getAndLockBuildState(file);
        try {
            return (T) buildState.getCompilation(source).env;
        } finally {
            buildState.unlock();
        }
    }

    /**
     * Without source text, the CGB on disk is reused when it exists and is at least as new as the
     * file and all its imports. Otherwise, or with source text, the file is compiled. The lock is
     * released after the freshness check and taken again for compiling.
     */
    public XFile getCGB(final XFile cgaFile, final String source) throws IOException {
        if (source == null) {
            final XFile cgbFile = CGABuildState.getCGBPath(cgaFile);

            final CGABuildState buildState = getAndLockBuildState(cgaFile);
            final long timeStamp = cgbFile.lastModified();
            try {
                if (cgbFile.exists()
                        && timeStamp >= cgaFile.lastModified()
                        && buildState.allImportsAreOlder(timeStamp)) {
                    return cgbFile;
                }
            } finally {
                buildState.unlock();
            }
        }

        // Reached when there is source text, or when the CGB is missing or older than the file or
        // one of its imports.
        final CGABuildState buildState = getAndLockBuildState(cgaFile);
        try {
            return buildState.getCompilation(source).cgb;
        } finally {
            buildState.unlock();
        }
    }

    /**
     * Copies the states under the monitor and locks each one only after leaving it, so this
     * object's monitor is never held while a per-state lock is awaited. The listener is then also
     * removed from the global list.
     */
    public void removeCompilerListener(final ICGACompilerListener listener) {
        CGABuildState[] buildStates;
        int count;
        int i;

        CGABuildState buildState;
        synchronized (this) {
            buildStates = file2state.values().toArray(new CGABuildState[file2state.size()]);
        }

        count = buildStates.length;
        for (i = 0; i < count; ++i) {
            buildState = buildStates[i];
            try {
                buildState.lock();
                buildState.removeCompilerListener(listener);
            } finally {
                buildState.unlock();
            }
        }

        compilerListeners.remove(listener);
    }

    /**
     * A null file registers the listener globally for fireCompiled; otherwise it goes to that
     * file's build state, which is created if absent.
     */
    public void addCompilerListener(final XFile pcgbFile, final ICGACompilerListener listener) {
        if (pcgbFile == null)
            compilerListeners.add(listener);
        else {
            final CGABuildState buildState = getAndLockBuildState(pcgbFile);
            try {
                buildState.addCompilerListener(listener);
            } finally {
                buildState.unlock();
            }
        }
    }

    /**
     * Notifies only the globally registered listeners, not those added to individual build states.
     */
    void fireCompiled(final XFile source, final String pcgbRef, final com.esri.lang.cga.CGAFunctionEnvironment env) {
        compilerListeners.forEach(l -> l.compiled(source, pcgbRef, env));
    }

    /**
     * Uses the timed lock so the call never waits indefinitely. When the lock is not gained, the
     * imports stay as they were and a warning is logged with a new Throwable that records the
     * calling stack.
     */
    public void updateImports(final XFile file) throws IOException, CGAException.IllegalType {
        final CGABuildState buildState = getAndLockBuildState(file, CGABuildState.LOCK_TIMEOUT);
        if (buildState != null)
            try {
                buildState.updateImports();
            } finally {
                buildState.unlock();
            }
        else
            log.warning("Could not update imports of '" + TextUtilities.toString(file.getFullPath()) + "'",
                    new Throwable());
    }

    /**
     * Under the monitor, drops and disposes the file-keyed states whose exists() is false. Returns
     * the remaining ones, followed by all id-keyed states, as a new array.
     */
    public CGABuildState[] getAllBuildStates() {
        synchronized (this) {
            final List<CGABuildState> result = new ArrayList<>();
            for (final Iterator<CGABuildState> i = file2state.values().iterator(); i.hasNext();) {
                final CGABuildState buildState = i.next();
                if (buildState.exists())
                    result.add(buildState);
                else {
                    i.remove();
                    buildState.dispose();
                }
            }
            CollectionUtilities.addAll(result, id2state.values());
            return result.toArray(new CGABuildState[result.size()]);
        }
    }

    @Override
    public void run() {
        // Each pass compiles the queued files, then recompiles the dependencies of those that
        // compiled without ERROR problems, then sleeps 1 s. A file that throws is logged and the
        // pass goes on with the next; any other Throwable ends the pass but never the loop.
        while (true) {
            try {
                XFile[] toBuild = null;
                // The queue is copied and cleared under the monitor, so files added while this
                // pass compiles wait for the next pass.
                synchronized (this) {
                    if (!buildSet.isEmpty()) {
                        toBuild = buildSet.toArray(new XFile[buildSet.size()]);
                        buildSet.clear();
                    }
                }

                // A single set for the whole pass, so a file imported by several queued files is
                // recompiled once.
                final Set<XFile> dependents = new HashSet<>();
                if (toBuild != null)
                    for (final XFile file : toBuild) {
                        try {
                            // Gives null for files that no longer exist, which skips them.
                            final CGAEnvironment env = getCGAEnvironment(file);
                            if (env != null)
                                if (!env.getProblems().has(CGAProblem.ERROR)) {
                                    addDependentFiles(file, dependents);
                                }
                        } catch (final Throwable t) {
                            log.warning(t);
                        }
                    }
                for (final XFile vertexFile : dependents) {
                    try {
                        final CGABuildState vertexBuildState = getDefault().getBuildState(vertexFile);
                        vertexBuildState.cga = null;
                        getCGAEnvironment(vertexFile);
                    } catch (final Throwable t) {
                        log.warning(t);
                    }
                }

                ThreadUtilities.sleep(1000L);
            } catch (final Throwable t) {
                // do not complain
            }
        }
    }

    @Override
    public String toString() {
        return TextUtilities.getShortClassName(this);
    }

    /**
     * Console output for the compiler. Gives the Log stream named CGAC when
     * BooleanUtilities.isTrue accepts the cgacConsole system property; otherwise each call makes a
     * new PrintStream over a NullOutputStream.
     */
    public static PrintStream getCGACOut() {
        return BooleanUtilities.isTrue(System.getProperty("cgacConsole"))
                ? Log.getOutStream("CGAC")
                : new PrintStream(new NullOutputStream());
    }

    @Override
    public ICGABuildState create(final String name) {
        return new CGABuildState(name);
    }

    /**
     * Takes the file off the queue and disposes its file-keyed state, if any; id-keyed states are
     * left alone.
     */
    private synchronized void clear(final XFile resource) {
        buildSet.remove(resource);
        final CGABuildState buildState = file2state.remove(resource);
        if (buildState != null)
            buildState.dispose();
    }

    /**
     * Only unregisters the resource listener; STATE and its background loop remain.
     */
    public static void dispose() {
        if (STATE != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(STATE);
        }
    }

    @Override
    public void resourceChanged(final IResourceChangeEvent event) {
        // Events without a delta are ignored, and failures while visiting are logged rather than
        // thrown.
        final IResourceDelta delta = event.getDelta();
        try {
            if (delta != null)
                delta.accept(this);
        } catch (final CoreException e) {
            log.warning(e);
        }
    }

    @Override
    public boolean visit(final IResourceDelta delta) throws CoreException {
        if (delta.getResource() instanceof IFile) {

            switch (delta.getKind()) {
            case IResourceDelta.CHANGED:
                break;
            case IResourceDelta.ADDED:
                break;
            case IResourceDelta.REMOVED:
                final String fileExtension = delta.getResource().getFileExtension();
                if ("cga".equals(fileExtension) || CEATTR_EXT.equals(fileExtension)) {
                    getDefault().clear(XFile.get((IFile) delta.getResource()));
                }
                break;
            default:
                break;
            }
            return false;
        }
        return true; // visit children too
    }

}
