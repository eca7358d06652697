/*
 * Compiles .ceattr function files through the global build state, loads the generated subclass of
 * the abstract Elevation, and calls its _$elevation accessor. Elevation stands in for the host.
 * Its setters ignore their values, its object-attribute readers answer from the fixed ATTRS map,
 * and its handle and peek methods return defaults. BuiltinsTest reuses evaluation.
 */
package com.talmetra.lang.cga.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.FunctionEvaluation;

/** A function file compiled into a class whose accessor evaluates its elevation function. */
public class FunctionFileTest {
	private static IProject project;

	/** The host's evaluation: its accessor, and the object attributes h, name, flag and xs. */
	public abstract static class Elevation extends FunctionEvaluation {
		/**
		 * The readers cast these values by type. A key that is missing gives null, and the boolean
		 * and double readers then throw NullPointerException on unboxing; the mandatory flag is
		 * never consulted.
		 */
		static final Map<String, Object> ATTRS = Map.of("h", 7.0, "name", "lot", "flag", true, "xs", new double[] { 1, 2 });

		/**
		 * Implemented by the compiled class from the file's elevation line.
		 */
		public abstract double _$elevation();

		@Override
		public void setBool(String key, boolean value) {
		}

		@Override
		public void setFloat(String key, double value) {
		}

		@Override
		public void setStr(String key, String value) {
		}

		@Override
		public boolean getBoolObjectAttr(String key, boolean mandatory) {
			return (Boolean) ATTRS.get(key);
		}

		@Override
		public double getFloatObjectAttr(String key, boolean mandatory) {
			return (Double) ATTRS.get(key);
		}

		@Override
		public String getStrObjectAttr(String key, boolean mandatory) {
			return (String) ATTRS.get(key);
		}

		@Override
		public boolean[] getBoolArrayObjectAttr(String key, boolean mandatory) {
			return (boolean[]) ATTRS.get(key);
		}

		@Override
		public double[] getFloatArrayObjectAttr(String key, boolean mandatory) {
			return (double[]) ATTRS.get(key);
		}

		@Override
		public String[] getStrArrayObjectAttr(String key, boolean mandatory) {
			return (String[]) ATTRS.get(key);
		}

		@Override
		public double getHandle(String pattern) {
			return 0;
		}

		@Override
		public boolean peekBool(double handle) {
			return false;
		}

		@Override
		public double peekFloat(double handle) {
			return 0;
		}

		@Override
		public String peekStr(double handle) {
			return null;
		}
	}

	@BeforeAll
	static void createProject() {
		project = Workspace.project("f-functions");
	}

	@AfterAll
	static void deleteProject() throws Exception {
		project.delete(true, true, null);
	}

	/** Compiles the function file through the build state and makes an evaluation (u = 1), or null on errors. */
	static Elevation evaluation(IProject project, String name, String source) throws Exception {
		XFile file = Workspace.write(project, "rules/" + name + ".ceattr", source);
		// The file is compiled first, so the build state holds its class; getClass returns null
		// when the compile failed.
		CGAGlobalBuildState.getDefault().getCGAEnvironment(file);
		CGABuildState state = CGAGlobalBuildState.getDefault().getBuildState(file);
		Class<? extends Elevation> cls = state.getClass(Elevation.class);
		if (cls == null)
			return null;
		Elevation evaluation = cls.getDeclaredConstructor().newInstance();
		// The test below relies on u() giving this value: 2 * sin(1 * 90) + len("abc") = 2 * 1 + 3
		// = 5.
		evaluation.u = 1;
		return evaluation;
	}

	@Test
	void elevationIsEvaluatedAndErrorsGiveNoClass() throws Exception {
		assertEquals(5, evaluation(project, "elevation", "elevation = 2 * sin(u() * 90) + len(\"abc\")\n")._$elevation(), 1e-12);
		assertNull(evaluation(project, "error", "elevation = 2 * foo(1)\n"));
	}

	@Test
	void functionsAreInlinedWithTheTypesOfTheirArguments() throws Exception {
		Elevation e = evaluation(project, "inline", "attr h = 3\nconst c = 2\ntwice(x) = x + x\n"
				+ "elevation = twice(h) * c + len(twice(\"ab\")) + size(twice([1, 2]))\n");
		// Trace: twice(h) = 6, and 6 * c = 12. twice("ab") = "abab", whose len is 4. twice([1, 2])
		// = [2, 4], whose size is 2. So one function gives float, string and array results.
		assertEquals(12 + 4 + 2, e._$elevation());
	}
}
