/*
 * Implements the builtin operators and functions of an expression language as static methods over
 * scalars (double, boolean, String) and the matrix types FloatArray, BoolArray and StringArray,
 * which are read as flat row-major value arrays with getDim(0) rows and getDim(1) columns. The _$
 * methods cover ordering, equality, concatenation, elementwise arithmetic, indexing and array
 * construction, while the @Path-labelled methods supply named Math, Prob, String, Conversion,
 * Print, Array and Miscellaneous functions. Most array results are built fresh from a new value
 * array plus a row count. BoolArray masks used as indices go through findAll into FloatArray index
 * lists and are handed to the index-list overloads, and setElems checks indices with getValidIndex
 * or getValidMaxIndex and sizes the target with getResizedArray before writing. The attribute,
 * handle, color and height functions read the static env, which the calling thread must first fill
 * with _$setEnv and then _$setupEnv.
 */
package com.talmetra.lang.cga;

import static com.talmetra.lang.cga.FunctionEvaluation.checkArrayDimensions;
import static com.talmetra.lang.cga.FunctionEvaluation.findAll;
import static com.talmetra.lang.cga.FunctionEvaluation.getResizedArray;
import static com.talmetra.lang.cga.FunctionEvaluation.getValidIndex;
import static com.talmetra.lang.cga.FunctionEvaluation.getValidMaxIndex;

import com.esri.gc.BoolArray;
import com.esri.gc.FloatArray;
import com.esri.gc.ParamName;
import com.esri.gc.Path;
import com.esri.gc.StringArray;
import com.esri.gc.UseInstead;

import java.util.Arrays;

import org.corebounce.math.MathUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.NumberUtilities;

public class CGAFunctionBuiltins {
	/**
	 * Name of the log stream that every print overload looks up through Log.getOutStream, so all
	 * print output goes to the same place and changing this value redirects all of it together.
	 */
	public static final String CON = "Layer Console";
    /**
     * Holds one FunctionEvaluation per thread; _$setEnv writes the calling thread's slot and
     * _$setupEnv reads that slot back into the static env field.
     */
    private static ThreadLocal<FunctionEvaluation> tlsEnv = new ThreadLocal<>();
    /**
     * Shared environment read by the attribute, handle, color, elevation and u/v functions; it
     * stays null until _$setupEnv copies a value in, so those functions need _$setEnv and
     * _$setupEnv to have run first. Being a single static field, it holds whichever environment
     * was copied in most recently.
     */
    public static FunctionEvaluation env;

    /**
     * Orders strings by String.compareTo, which compares UTF-16 code units, so case matters: "Z"
     * sorts before "a" because 'Z' is 90 and 'a' is 97.
     */
    public static final boolean _$lt(final String lhs, final String rhs) {
        if (lhs.compareTo(rhs) < 0) return true;
        return false;
    }

    /**
     * Same code-unit ordering as the string less-than, but equal strings also give true.
     */
    public static final boolean _$leq(final String lhs, final String rhs) {
        if (lhs.compareTo(rhs) <= 0) return true;
        return false;
    }

    /**
     * True when lhs sorts before rhs under the array ordering of _$lt or the two arrays match in
     * shape and content; written as the negation of "neither less nor equal", which is the same as
     * less or equal.
     */
    public static final boolean _$leq(final FloatArray lhs, final FloatArray rhs) {
        return !(!_$lt(lhs, rhs) && !_$eq(lhs, rhs));
    }

    /**
     * String-array counterpart of the float version: less-than by _$lt(StringArray, StringArray)
     * or equality by _$eq(StringArray, StringArray).
     */
    public static final boolean _$leq(final StringArray lhs, final StringArray rhs) {
        return !(!_$lt(lhs, rhs) && !_$eq(lhs, rhs));
    }

    /**
     * True only when compareTo is positive, e.g. "b" against "a".
     */
    public static final boolean _$gt(final String lhs, final String rhs) {
        if (lhs.compareTo(rhs) > 0) return true;
        return false;
    }

    /**
     * Greater-than as the complement of less-or-equal, so it inherits both the ordering rules of
     * _$lt and the shape-and-content rules of _$eq.
     */
    public static final boolean _$gt(final FloatArray lhs, final FloatArray rhs) {
        return !_$leq(lhs, rhs);
    }

    /**
     * Complement of the string-array less-or-equal, with the same element ordering by
     * String.compareTo.
     */
    public static final boolean _$gt(final StringArray lhs, final StringArray rhs) {
        return !_$leq(lhs, rhs);
    }

    /**
     * A non-negative compareTo passes, so equal strings give true.
     */
    public static final boolean _$geq(final String lhs, final String rhs) {
        if (lhs.compareTo(rhs) >= 0) return true;
        return false;
    }

    /**
     * Greater-or-equal as the complement of _$lt, so equal arrays give true because _$lt returns
     * false for them.
     */
    public static final boolean _$geq(final FloatArray lhs, final FloatArray rhs) {
        return !_$lt(lhs, rhs);
    }

    /**
     * Complement of the string-array less-than; equal arrays give true.
     */
    public static final boolean _$geq(final StringArray lhs, final StringArray rhs) {
        return !_$lt(lhs, rhs);
    }

    /**
     * Content equality via String.equals; a null lhs throws NullPointerException, while a null rhs
     * just gives false.
     */
    public static final boolean _$eq(final String lhs, final String rhs) {
        return lhs.equals(rhs);
    }

    public static final boolean _$neq(final String lhs, final String rhs) {
        return !lhs.equals(rhs);
    }

    /**
     * Appends the number using this class's str(double) formatting, so "h" plus 2.0 gives "h2"
     * rather than "h2.0", and NaN appends "nan".
     */
    public static final String _$add(final String lhs, final double rhs) {
        return lhs + str(rhs );
    }

    /**
     * Number first, string second, with the same str(double) formatting, e.g. 1.5 and "m" give
     * "1.5m".
     */
    public static final String _$add(final double lhs, final String rhs) {
        return str(lhs ) + rhs;
    }

    /**
     * Booleans are appended as "true" or "false" through str(boolean).
     */
    public static final String _$add(final String lhs, final boolean rhs) {
        return lhs + str(rhs );
    }

    public static final String _$add(final boolean lhs, final String rhs) {
        return str(lhs ) + rhs;
    }

    /**
     * Plain Java concatenation; a null operand would be appended as the text "null".
     */
    public static final String _$add(final String lhs, final String rhs) {
        return lhs + rhs;
    }

    /**
     * Appends the array's str form, which is its toString text, so the exact output depends on
     * FloatArray.toString.
     */
    public static String _$add(final String lhs, final FloatArray rhs) {
        return lhs + str(rhs );
    }

    public static String _$add(final String lhs, final BoolArray rhs) {
        return lhs + str(rhs );
    }

    public static String _$add(final String lhs, final StringArray rhs) {
        return lhs + str(rhs );
    }

    /**
     * Array text first, then the string, using the same toString form as str(FloatArray).
     */
    public static String _$add(final FloatArray lhs, final String rhs) {
        return str(lhs ) + rhs;
    }

    public static String _$add(final BoolArray lhs, final String rhs) {
        return str(lhs ) + rhs;
    }

    public static String _$add(final StringArray lhs, final String rhs) {
        return str(lhs ) + rhs;
    }

    /**
     * Orders two float arrays by walking both in row-major order over the shared rows and columns
     * and deciding at the first differing element. If a row finishes without a difference but the
     * column counts differ, the array with fewer columns is smaller; otherwise the one with fewer
     * rows is. Example: 1x3 [1,2,3] against 1x2 [1,2] matches on both shared columns, then 3
     * columns versus 2 gives false.
     */
    public static final boolean _$lt(final FloatArray lhs, final FloatArray rhs) {
        final int l0 = lhs.getDim(0);
        final int r0 = rhs.getDim(0);
        final int l1 = lhs.getDim(1);
        final int r1 = rhs.getDim(1);

        // m is the number of columns compared per row and n the number of rows compared; anything
        // beyond these only counts through the dimension checks that follow the loops.
        final int m = Math.min(l1, r1);
        final int n = Math.min(l0, r0);

        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();

        // row-major
        int i=0;
        for (int row=0; row<n; ++row) {
            for (int col=0; col<m; ++col, ++i) {
                if (l[i] != r[i]) // first difference
                {
                    // A NaN in either array makes != true and < false, so NaN at the first visited
                    // differing position gives false.
                    if (l[i] < r[i]) return true;
                    return false;
                }
            }
            // The flat index i advances by m per row, so it matches both arrays' storage only
            // while their column counts agree; this check returns after the first row whenever
            // they differ, so later rows are never read at a shifted position.
            if (l1 != r1) {
                if (l1 < r1) return true;
                return false;
            }
        }
        // All shared rows matched and the column counts agree, so fewer rows means smaller;
        // identical shapes and contents give false.
        if (l0 < r0) return true;
        return false;
    }

    /**
     * Same row-major ordering as the float version, but element pairs are first tested with _$eq
     * and then ordered by String.compareTo through _$lt(String, String).
     */
    public static final boolean _$lt(final StringArray lhs, final StringArray rhs) {
        final int l0 = lhs.getDim(0);
        final int r0 = rhs.getDim(0);
        final int l1 = lhs.getDim(1);
        final int r1 = rhs.getDim(1);

        final int m = Math.min(l1, r1);
        final int n = Math.min(l0, r0);

        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();

        // row-major
        int i=0;
        for (int row=0; row<n; ++row) {
            for (int col=0; col<m; ++col, ++i) {
                if (!_$eq(l[i], r[i])) // first difference
                {
                    // Decides on the first pair that is not equal, e.g. ["a","c"] against
                    // ["a","b"] stops at index 1 and returns false because "c" sorts after "b".
                    return _$lt(l[i], r[i]);
                }
            }
            // As in the float version, a column-count difference decides after the first row,
            // which also keeps i aligned with both arrays.
            if (l1 != r1) {
                if (l1 < r1) return true;
                return false;
            }
        }
        if (l0 < r0) return true;
        return false;
    }

    /**
     * Equal only when both dimensions match and every flat element compares ==; because of ==, a
     * NaN element makes two otherwise identical arrays unequal, while 0.0 and -0.0 count as equal.
     */
    public static final boolean _$eq(final FloatArray lhs, final FloatArray rhs) {
        if (lhs.getDim(0) != rhs.getDim(0))
            return false;
        if (lhs.getDim(1) != rhs.getDim(1))
            return false;

        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        for (int i=0; i<l.length; ++i)
            if (l[i] != r[i])
                return false;
        return true;
    }

    /**
     * Boolean counterpart: same shape, then element-by-element identity of the flat values.
     */
    public static final boolean _$eq(final BoolArray lhs, final BoolArray rhs) {
        if (lhs.getDim(0) != rhs.getDim(0))
            return false;
        if (lhs.getDim(1) != rhs.getDim(1))
            return false;

        final boolean l[] = lhs.getValues();
        final boolean r[] = rhs.getValues();
        for (int i=0; i<l.length; ++i)
            if (l[i] != r[i])
                return false;
        return true;
    }

    /**
     * Shape first, then String.equals per element through _$eq, so a null entry on the left side
     * throws NullPointerException.
     */
    public static final boolean _$eq(final StringArray lhs, final StringArray rhs) {
        if (lhs.getDim(0) != rhs.getDim(0))
            return false;
        if (lhs.getDim(1) != rhs.getDim(1))
            return false;

        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        for (int i=0; i<l.length; ++i)
            if (!_$eq(l[i], r[i]))
                return false;
        return true;
    }

    /**
     * Negation of shape-and-content equality, so arrays of different shapes always count as
     * unequal.
     */
    public static final boolean _$neq(final FloatArray lhs, final FloatArray rhs) {
        return !_$eq(lhs, rhs);
    }

    public static final boolean _$neq(final BoolArray lhs, final BoolArray rhs) {
        return !_$eq(lhs, rhs);
    }

    public static final boolean _$neq(final StringArray lhs, final StringArray rhs) {
        return !_$eq(lhs, rhs);
    }

    /**
     * Compares every flat element with the scalar; the mask reuses lhs's row count, so its shape
     * follows lhs.
     */
    public static final BoolArray _$dot_lt(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] < rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Runs checkArrayDimensions before indexing both flat arrays with the same i, then compares
     * element pairs position by position.
     */
    public static final BoolArray _$dot_lt(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] < r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Each element is compared to rhs with _$lt(String, String), i.e. String.compareTo order.
     */
    public static final BoolArray _$dot_lt(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$lt(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * String pairs are compared by code-unit order after the shape check, e.g. ["a","c"] against
     * ["b","b"] gives [true, false].
     */
    public static final BoolArray _$dot_lt(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$lt(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * A scalar on the left is handled by flipping the operands: x < a[i] holds exactly when a[i] >
     * x, so _$dot_gt(array, x) gives the same mask.
     */
    public static final BoolArray _$dot_lt(final double lhs, final FloatArray rhs) {
        return _$dot_gt(rhs, lhs);
    }

    /**
     * Same operand flip for strings, relying on compareTo being antisymmetric.
     */
    public static final BoolArray _$dot_lt(final String lhs, final StringArray rhs) {
        return _$dot_gt(rhs, lhs);
    }

    /**
     * Elementwise <= against the scalar; a NaN on either side yields false at that position.
     */
    public static final BoolArray _$dot_leq(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] <= rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Elementwise <= after the shape check, with the result shaped like lhs.
     */
    public static final BoolArray _$dot_leq(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] <= r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Each string is tested with _$leq, so equal strings give true.
     */
    public static final BoolArray _$dot_leq(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$leq(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise string <= after the shape check.
     */
    public static final BoolArray _$dot_leq(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$leq(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Swaps to _$dot_geq because x <= a[i] is the same test as a[i] >= x.
     */
    public static final BoolArray _$dot_leq(final double lhs, final FloatArray rhs) {
        return _$dot_geq(rhs, lhs);
    }

    /**
     * String form of the same swap.
     */
    public static final BoolArray _$dot_leq(final String lhs, final StringArray rhs) {
        return _$dot_geq(rhs, lhs);
    }

    /**
     * Elementwise > against the scalar, e.g. [1,5,3] > 2 gives [false,true,true].
     */
    public static final BoolArray _$dot_gt(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] > rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise > after the shape check.
     */
    public static final BoolArray _$dot_gt(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] > r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Each string is tested with _$gt, i.e. a positive compareTo.
     */
    public static final BoolArray _$dot_gt(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$gt(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise string > after the shape check.
     */
    public static final BoolArray _$dot_gt(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$gt(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Swaps to _$dot_lt, since x > a[i] equals a[i] < x.
     */
    public static final BoolArray _$dot_gt(final double lhs, final FloatArray rhs) {
        return _$dot_lt(rhs, lhs);
    }

    /**
     * String form of the same swap.
     */
    public static final BoolArray _$dot_gt(final String lhs, final StringArray rhs) {
        return _$dot_lt(rhs, lhs);
    }

    /**
     * Elementwise >= against the scalar; NaN positions give false.
     */
    public static final BoolArray _$dot_geq(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] >= rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise >= after the shape check.
     */
    public static final BoolArray _$dot_geq(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] >= r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Each string is tested with _$geq, so equal strings pass.
     */
    public static final BoolArray _$dot_geq(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$geq(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise string >= after the shape check.
     */
    public static final BoolArray _$dot_geq(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$geq(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * x >= a[i] is rewritten as a[i] <= x.
     */
    public static final BoolArray _$dot_geq(final double lhs, final FloatArray rhs) {
        return _$dot_leq(rhs, lhs);
    }

    /**
     * String form of the same rewrite.
     */
    public static final BoolArray _$dot_geq(final String lhs, final StringArray rhs) {
        return _$dot_leq(rhs, lhs);
    }

    /**
     * Uses == per element, so a NaN scalar produces an all-false mask and NaN elements are never
     * equal to anything.
     */
    public static final BoolArray _$dot_eq(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] == rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise == after the shape check, with the same NaN behaviour.
     */
    public static final BoolArray _$dot_eq(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] == r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Boolean equality per element; with rhs true the result equals lhs, with rhs false it is lhs
     * negated.
     */
    public static final BoolArray _$dot_eq(final BoolArray lhs, final boolean rhs) {
        final boolean val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] == rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise boolean equality after the shape check.
     */
    public static final BoolArray _$dot_eq(final BoolArray lhs, final BoolArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final boolean l[] = lhs.getValues();
        final boolean r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] == r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * String.equals per element via _$eq; a null element in lhs would throw.
     */
    public static final BoolArray _$dot_eq(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$eq(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise string equality after the shape check.
     */
    public static final BoolArray _$dot_eq(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$eq(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Equality is symmetric, so the scalar-first form just swaps the arguments.
     */
    public static final BoolArray _$dot_eq(final double lhs, final FloatArray rhs) {
        return _$dot_eq(rhs, lhs);
    }

    public static final BoolArray _$dot_eq(final boolean lhs, final BoolArray rhs) {
        return _$dot_eq(rhs, lhs);
    }

    public static final BoolArray _$dot_eq(final String lhs, final StringArray rhs) {
        return _$dot_eq(rhs, lhs);
    }

    /**
     * Per-element !=, so a NaN scalar marks every element as different.
     */
    public static final BoolArray _$dot_neq(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] != rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise != after the shape check; NaN pairs count as different.
     */
    public static final BoolArray _$dot_neq(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] != r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * XOR is inequality for booleans: true ^ false is true, true ^ true is false.
     */
    public static final BoolArray _$dot_neq(final BoolArray lhs, final boolean rhs) {
        final boolean val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] ^ rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise XOR after the shape check.
     */
    public static final BoolArray _$dot_neq(final BoolArray lhs, final BoolArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final boolean l[] = lhs.getValues();
        final boolean r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] ^ r[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Negated String.equals per element through _$neq.
     */
    public static final BoolArray _$dot_neq(final StringArray lhs, final String rhs) {
        final String val[] = lhs.getValues();
        final boolean result[] = new boolean[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$neq(val[i], rhs);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Pairwise string inequality after the shape check.
     */
    public static final BoolArray _$dot_neq(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final boolean result[] = new boolean[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$neq(l[i], r[i]);
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Swaps operands, since inequality does not depend on order.
     */
    public static final BoolArray _$dot_neq(final double lhs, final FloatArray rhs) {
        return _$dot_neq(rhs, lhs);
    }

    public static final BoolArray _$dot_neq(final boolean lhs, final BoolArray rhs) {
        return _$dot_neq(rhs, lhs);
    }

    public static final BoolArray _$dot_neq(final String lhs, final StringArray rhs) {
        return _$dot_neq(rhs, lhs);
    }

    /**
     * Adds the scalar to every element into a new array, leaving lhs's values untouched.
     */
    public static final FloatArray _$dot_add(final FloatArray lhs, final double rhs) {
        double[] val = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] + rhs;
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Elementwise sum after the shape check; the result has lhs's row count.
     */
    public static final FloatArray _$dot_add(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final double result[] = new double[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] + r[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Appends the boolean text to every string element, e.g. ["a","b"] with true gives
     * ["atrue","btrue"].
     */
    public static final StringArray _$dot_add(final StringArray lhs, final boolean rhs) {
        String[] val = lhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(val[i], rhs);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Prefixes each boolean's text with lhs; the result takes its shape from rhs because lhs is a
     * plain string.
     */
    public static final StringArray _$dot_add(final String lhs, final BoolArray rhs) {
        boolean r[] = rhs.getValues();
        final String result[] = new String[r.length];
        for (int i=0; i<r.length; ++i)
            result[i] = _$add(lhs, r[i]);
        return new StringArray(result, rhs.getDim(0));
    }

    /**
     * Pairs each string with the boolean at the same flat position after the shape check.
     */
    public static final StringArray _$dot_add(final StringArray lhs, final BoolArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final boolean r[] = rhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], r[i]);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Each element gets the number appended in str(double) form, so 3.0 appends "3".
     */
    public static final StringArray _$dot_add(final StringArray lhs, final double rhs) {
        String[] val = lhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(val[i], rhs);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Builds lhs followed by each number's text; shape comes from rhs.
     */
    public static final StringArray _$dot_add(final String lhs, final FloatArray rhs) {
        double r[] = rhs.getValues();
        final String result[] = new String[r.length];
        for (int i=0; i<r.length; ++i)
            result[i] = _$add(lhs, r[i]);
        return new StringArray(result, rhs.getDim(0));
    }

    /**
     * Concatenates each string with the number at the same flat position, after the shape check.
     */
    public static final StringArray _$dot_add(final StringArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], r[i]);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Boolean text first, then rhs, for every element.
     */
    public static final StringArray _$dot_add(final BoolArray lhs, final String rhs) {
        boolean l[] = lhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], rhs);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * lhs's boolean text is placed before each string, shaped like rhs.
     */
    public static final StringArray _$dot_add(final boolean lhs, final StringArray rhs) {
        String[] val = rhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(lhs, val[i]);
        return new StringArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise boolean-then-string concatenation after the shape check.
     */
    public static final StringArray _$dot_add(final BoolArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final boolean l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], r[i]);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Converts every number with str(double) and appends rhs, e.g. [1, 2.5] with "m" gives ["1m",
     * "2.5m"].
     */
    public static final StringArray _$dot_add(final FloatArray lhs, final String rhs) {
        double l[] = lhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], rhs);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * The number's text precedes each string, shaped like rhs.
     */
    public static final StringArray _$dot_add(final double lhs, final StringArray rhs) {
        String[] val = rhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(lhs, val[i]);
        return new StringArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise number-then-string concatenation after the shape check.
     */
    public static final StringArray _$dot_add(final FloatArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], r[i]);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Appends rhs to every element, shaped like lhs.
     */
    public static final StringArray _$dot_add(final StringArray lhs, final String rhs) {
        String[] val = lhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(val[i], rhs);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Prefixes every element with lhs, shaped like rhs.
     */
    public static final StringArray _$dot_add(final String lhs, final StringArray rhs) {
        String[] val = rhs.getValues();
        final String result[] = new String[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = _$add(lhs, val[i]);
        return new StringArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise string concatenation after the shape check, e.g. ["a","b"] and ["x","y"] give
     * ["ax","by"].
     */
    public static final StringArray _$dot_add(final StringArray lhs, final StringArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final String l[] = lhs.getValues();
        final String r[] = rhs.getValues();
        final String result[] = new String[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = _$add(l[i], r[i]);
        return new StringArray(result, lhs.getDim(0));
    }

    /**
     * Addition of numbers commutes, so the scalar-first form reuses the array-first loop.
     */
    public static final FloatArray _$dot_add(final double lhs, final FloatArray rhs) {
        return _$dot_add(rhs, lhs);
    }

    /**
     * Unary form: negates every element, so 0.0 becomes -0.0.
     */
    public static final FloatArray _$dot_sub(final FloatArray lhs) {
        final double val[] = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = -val[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Subtracts the scalar from every element.
     */
    public static final FloatArray _$dot_sub(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] - rhs;
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Scalar minus each element; unlike addition this cannot be swapped, so it has its own loop,
     * e.g. 10 minus [1,4] gives [9,6].
     */
    public static final FloatArray _$dot_sub(final double lhs, final FloatArray rhs) {
        final double val[] = rhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = lhs - val[i];
        return new FloatArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise difference after the shape check.
     */
    public static final FloatArray _$dot_sub(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final double result[] = new double[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] - r[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Multiplies every element by the scalar.
     */
    public static final FloatArray _$dot_mul(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] * rhs;
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Multiplication commutes, so the operands are swapped.
     */
    public static final FloatArray _$dot_mul(final double lhs, final FloatArray rhs) {
        return _$dot_mul(rhs, lhs);
    }

    /**
     * Elementwise product after the shape check, not a matrix product.
     */
    public static final FloatArray _$dot_mul(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final double result[] = new double[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] * r[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * IEEE division: dividing by 0 yields infinities or NaN instead of throwing, e.g. [1,-1,0]
     * divided by 0 gives [inf,-inf,nan].
     */
    public static final FloatArray _$dot_div(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] / rhs;
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Scalar divided by each element, e.g. 12 over [3,4] gives [4,3].
     */
    public static final FloatArray _$dot_div(final double lhs, final FloatArray rhs) {
        final double val[] = rhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = lhs / val[i];
        return new FloatArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise quotient after the shape check, with the same zero-divisor results as the scalar
     * form.
     */
    public static final FloatArray _$dot_div(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final double result[] = new double[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] / r[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Java's double % keeps the sign of the dividend: [-7,7] % 3 gives [-1,1]; a zero divisor
     * yields NaN.
     */
    public static final FloatArray _$dot_rem(final FloatArray lhs, final double rhs) {
        final double val[] = lhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = val[i] % rhs;
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Scalar remainder by each element, e.g. 10 % [3,4] gives [1,2].
     */
    public static final FloatArray _$dot_rem(final double lhs, final FloatArray rhs) {
        final double val[] = rhs.getValues();
        final double result[] = new double[val.length];
        for (int i=0; i<val.length; ++i)
            result[i] = lhs % val[i];
        return new FloatArray(result, rhs.getDim(0));
    }

    /**
     * Pairwise remainder after the shape check.
     */
    public static final FloatArray _$dot_rem(final FloatArray lhs, final FloatArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final double l[] = lhs.getValues();
        final double r[] = rhs.getValues();
        final double result[] = new double[l.length];
        for (int i=0; i<l.length; ++i)
            result[i] = l[i] % r[i];
        return new FloatArray(result, lhs.getDim(0));
    }

    /**
     * Negates every element into a new mask with the same row count.
     */
    public static final BoolArray _$dot_not(final BoolArray val) {
        final boolean v[] = val.getValues();
        final boolean result[] = new boolean[v.length];
        for (int i=0; i<v.length; ++i)
            result[i] = !v[i];
        return new BoolArray(result, val.getDim(0));
    }

    /**
     * With a scalar right side the result either copies lhs (rhs true) or is all false (rhs
     * false).
     */
    public static final BoolArray _$dot_and(final BoolArray lhs, final boolean rhs) {
        final boolean left[] = lhs.getValues();
        final boolean result[] = new boolean[left.length];
        for (int i=0; i<left.length; ++i)
            result[i] = left[i] && rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Logical and commutes, so the operands are swapped.
     */
    public static final BoolArray _$dot_and(final boolean lhs, final BoolArray rhs) {
        return _$dot_and(rhs, lhs);
    }

    /**
     * Pairwise and after the shape check.
     */
    public static final BoolArray _$dot_and(final BoolArray lhs, final BoolArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final boolean left[] = lhs.getValues();
        final boolean right[] = rhs.getValues();
        final boolean result[] = new boolean[left.length];
        for (int i=0; i<left.length; ++i)
            result[i] = left[i] && right[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * With rhs true every element becomes true; with rhs false the result copies lhs.
     */
    public static final BoolArray _$dot_or(final BoolArray lhs, final boolean rhs) {
        final boolean left[] = lhs.getValues();
        final boolean result[] = new boolean[left.length];
        for (int i=0; i<left.length; ++i)
            result[i] = left[i] || rhs;
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Logical or commutes, so the operands are swapped.
     */
    public static final BoolArray _$dot_or(final boolean lhs, final BoolArray rhs) {
        return _$dot_or(rhs, lhs);
    }

    /**
     * Pairwise or after the shape check.
     */
    public static final BoolArray _$dot_or(final BoolArray lhs, final BoolArray rhs) {
        checkArrayDimensions(lhs, rhs);
        final boolean left[] = lhs.getValues();
        final boolean right[] = rhs.getValues();
        final boolean result[] = new boolean[left.length];
        for (int i=0; i<left.length; ++i)
            result[i] = left[i] || right[i];
        return new BoolArray(result, lhs.getDim(0));
    }

    /**
     * Draws one value from rand() and returns whether it is below probability; since rand() lies
     * in [0,1), a probability of 0 or less never succeeds, 1 or more always does, and 0.25
     * succeeds about one time in four.
     */
    @Path("Prob")
    public static final boolean p(
            @ParamName("probability")
            final double probability) {
        if (rand() < probability) return true;
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Math
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Math")
    public static final double rint(
            @ParamName("x")
            final double x) {
        // Rounds to the nearest integer with ties going to the even neighbour: 2.5 gives 2.0 and
        // 3.5 gives 4.0.
        return Math.rint(x);
    }
    /**
     * Applies the scalar rint to each element and keeps the row count.
     */
    @Path("Math")
    public static final FloatArray rint(
            @ParamName("x")
            final FloatArray x) {
        final double value[] = x.getValues();
        final double result[] = new double[value.length];
        for (int i=0; i<value.length; ++i)
            result[i] = rint(value[i]);
        return new FloatArray(result, x.getDim(0));
    }

    @Path("Math")
    public static final double ceil(
            @ParamName("x")
            final double x) {
        // Smallest integer not below x, e.g. -1.5 gives -1.0.
        return Math.ceil(x);
    }
    /**
     * Elementwise ceil, shaped like the input.
     */
    @Path("Math")
    public static final FloatArray ceil(
            @ParamName("x")
            final FloatArray x) {
        final double value[] = x.getValues();
        final double result[] = new double[value.length];
        for (int i=0; i<value.length; ++i)
            result[i] = ceil(value[i]);
        return new FloatArray(result, x.getDim(0));
    }

    @Path("Math")
    public static final double floor(
            @ParamName("x")
            final double x) {
        // Largest integer not above x, e.g. -1.5 gives -2.0.
        return Math.floor(x);
    }
    /**
     * Elementwise floor, shaped like the input.
     */
    @Path("Math")
    public static final FloatArray floor(
            @ParamName("x")
            final FloatArray x) {
        final double value[] = x.getValues();
        final double result[] = new double[value.length];
        for (int i=0; i<value.length; ++i)
            result[i] = floor(value[i]);
        return new FloatArray(result, x.getDim(0));
    }

    @Path("Math")
    public static final double abs(
            @ParamName("x")
            final double x) {
        // Absolute value; -0.0 gives 0.0.
        return Math.abs(x);
    }
    /**
     * Elementwise abs, shaped like the input.
     */
    @Path("Math")
    public static final FloatArray abs(
            @ParamName("x")
            final FloatArray x) {
        final double value[] = x.getValues();
        final double result[] = new double[value.length];
        for (int i=0; i<value.length; ++i)
            result[i] = abs(value[i]);
        return new FloatArray(result, x.getDim(0));
    }

    @Path("Math")
    public static final double sin(
            @ParamName("x")
            final double x) {
        // x is converted with MathUtilities.deg2rad before Math.sin, which itself expects radians.
        return Math.sin(MathUtilities.deg2rad(x));
    }

    @Path("Math")
    public static final double cos(
            @ParamName("x")
            final double x) {
        // Same conversion of x before Math.cos.
        return Math.cos(MathUtilities.deg2rad(x));
    }

    @Path("Math")
    public static final double tan(
            @ParamName("x")
            final double x) {
        // Same conversion before Math.tan, so the result grows without bound where the converted
        // angle approaches an odd multiple of pi/2.
        return Math.tan(MathUtilities.deg2rad(x));
    }

    @Path("Math")
    public static final double asin(
            @ParamName("x")
            final double x) {
        // Math.asin returns radians in [-pi/2, pi/2] and NaN for |x| > 1; the result is then
        // passed through MathUtilities.rad2deg.
        return MathUtilities.rad2deg(Math.asin(x));
    }

    @Path("Math")
    public static final double acos(
            @ParamName("x")
            final double x) {
        // Math.acos returns radians in [0, pi], NaN outside [-1, 1], before rad2deg is applied.
        return MathUtilities.rad2deg(Math.acos(x));
    }

    @Path("Math")
    public static final double atan(
            @ParamName("x")
            final double x) {
        // Math.atan returns radians in [-pi/2, pi/2] before rad2deg is applied.
        return MathUtilities.rad2deg(Math.atan(x));
    }

    @Path("Math")
    public static final double atan2(
            @ParamName("y")
            final double y,
            @ParamName("x")
            final double x) {
        // y comes first, as in Math.atan2, which uses both signs to pick the quadrant: atan2(1,
        // -1) is 3pi/4 radians before rad2deg, while atan(1 / -1) would give -pi/4.
        return MathUtilities.rad2deg(Math.atan2(y, x));
    }

    @Path("Math")
    public static final double sqrt(
            @ParamName("x")
            final double x) {
        // Math.sqrt returns NaN for negative input rather than throwing.
        return Math.sqrt(x);
    }

    @Path("Math")
    public static final double pow(
            @ParamName("base")
            final double x,
            @ParamName("exponent")
            final double y) {
        // pow(2, 10) gives 1024, and a negative base with a fractional exponent gives NaN.
        return Math.pow(x, y);
    }

    @Path("Math")
    public static final double exp(
            @ParamName("x")
            final double x) {
        // e raised to x; large x overflows to infinity.
        return Math.exp(x);
    }

    @Path("Math")
    public static final double ln(
            @ParamName("x")
            final double x) {
        // Natural logarithm via Math.log; 0 gives -infinity and negative input NaN.
        return Math.log(x);
    }

    @Path("Math")
    public static final double log10(
            @ParamName("x")
            final double x) {
        // Base-10 logarithm, e.g. 1000 gives 3.
        return Math.log10(x);
    }

    // PROB
    @Path("Prob")
    public static final double rand() {
        // Uniform value in [0,1) from Math.random; p and both other rand overloads draw through
        // this method.
        return Math.random();
    }

    @Path("Prob")
    public static final double rand(
            final @ParamName("max")
            double max) {
        // Scales one draw, so the result lies in [0, max), or in (max, 0] for a negative max.
        return max*rand();
    }

    @Path("Prob")
    public static final double rand(
            final @ParamName("min")
            double min,
            final @ParamName("max")
            double max) {
        // Maps one draw onto [min, max): with min 2 and max 6 a draw of 0.5 gives 4.
        return rand()*(max-min) + min;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // String functions
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("String")
    public static final double len(
            final @ParamName("inputString")
            String inputString) {
        // Length in UTF-16 code units, returned as a double.
        return inputString.length();
    }

    @Path("String")
    public static final double count(
            final @ParamName("inputString")
            String inputString,
            final @ParamName("matchString")
            String matchString) {
        // Counts non-overlapping occurrences: after each hit the search resumes just past the
        // match, so "aaaa" with "aa" counts 2, not 3.
        final int inputLen = inputString.length();
        // An empty input has nothing to count.
        if (inputLen==0)
            return 0;
        final int matchLen = matchString.length();
        // An empty match is rejected because indexOf would find it at the same position again and
        // again, and adding a length of 0 would never advance the index.
        if (matchLen==0)
            return 0;
        int count=0;
        int index = 0;
        while (((index=inputString.indexOf(matchString, index)) >= 0)
                && (index+matchLen<=inputLen)
                ) {
            // Jumping by the match length is what makes the count non-overlapping.
            index += matchLen;
            ++count;
        }
        return count;
    }

    @Path("String")
    public static final double find(
            @ParamName("inputString")
            String inputString,
            @ParamName("matchString")
            String matchString,
            @ParamName("n")
            double n) {
        // negative n or an empty match string never matches
        if (n < 0 || matchString.isEmpty())
            return -1;
        // Returns the start of the occurrence numbered n (0 for the first), counting
        // non-overlapping matches, or -1 if there are fewer; "abcabc" with "bc" and n 1 finds 1,
        // searches again from 3 and returns 4.
        int index = inputString.indexOf(matchString);
        // n is a double decremented once per pass, so any positive fraction still takes a step: n
        // 0.5 behaves like 1. The loop also stops as soon as indexOf returns -1, which then
        // becomes the result.
        while ((n-->0) && (index >= 0)) {
            index = inputString.indexOf(matchString, index+matchString.length());
        }
        return index;
    }

    @Path("String")
    public static final String substring(
            @ParamName("inputString")
            final String inputString,
            @ParamName("startPos")
            final double startPos,
            @ParamName("endPos")
            final double endPos) {
        // Extracts characters from startPos up to but not including endPos after truncating both
        // to int and clamping them into [0, length]; "hello" with 1 and 3 gives "el", and -5 with
        // 99 gives the whole string.
        final int s = inputString.length();
        final int start = Math.min(s, Math.max(0, (int) startPos));
        int end = Math.max(0, Math.min(s, (int)endPos));
        // A reversed range such as 4 to 2 is collapsed here, because String.substring would throw
        // for end before start.
        if (end<start)
            end=start; // return empty string
        return inputString.substring(start, end);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Conversion functions
    //
    ///////////////////////////////////////////////////////////////////////////

    // isnan, isinf

    @Path("Math")
    public static final boolean isnan(
            final @ParamName("value")
            double x) {
        // True only for NaN; infinities are not NaN.
        return Double.isNaN(x);
    }

    @Path("Math")
    public static final BoolArray isnan(
            final @ParamName("values")
            FloatArray values) {
        // Elementwise isnan with the input's row count, so NaN positions become true.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = isnan(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }


    @Path("Math")
    public static final boolean isinf(
            final @ParamName("value")
            double x) {
        // True for positive or negative infinity, false for NaN and finite values.
        return Double.isInfinite(x);
    }

    @Path("Math")
    public static final BoolArray isinf(
            final @ParamName("values")
            FloatArray values) {
        // Elementwise isinf with the input's row count.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = isinf(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }

    // bool

    @Path("Conversion")
    public static final boolean bool(
            @ParamName("value")
            final boolean value) {
        // Identity overload so bool accepts a value that is already boolean.
        return value;
    }

    @Path("Conversion")
    public static final boolean bool(
            @ParamName("value")
            final double x) {
        // Any non-zero value, including NaN, counts as true, since NaN != 0 holds.
        if (x != 0)
            return true;
        return false;
    }

    @Path("Conversion")
    public static final boolean bool(
            @ParamName("value")
            final String str) {
        // Only these exact spellings are false; anything else, such as "False", "no" or
        // "0.0000000", is true, and a null argument would throw from equals.
        if (str.equals("f") || str.equals("false") || str.equals("0") || str.equals("0.0") ||
                str.equals("0.00") || str.equals("0.000") || str.equals("0.0000") || str.equals("0.00000") || str.equals("0.000000"))
            return false;
        return true;
    }

    // float

    public static final double _$float(
            final boolean x) {
        // true becomes 1.0 and false 0.0.
        return (x) ? 1.0 : 0.0;
    }

    /**
     * Identity overload for values that are already numbers.
     */
    public static final double _$float(
            final double x) { return x; }

    public static final double _$float(
            final String str) {
        // Unparseable text becomes NaN instead of an error; because every Throwable is caught, a
        // null argument also yields NaN. Double.parseDouble ignores surrounding whitespace, so " 2
        // " gives 2.0.
        try {
            return Double.parseDouble(str);
        } catch (Throwable e) {
            return Double.NaN;
        }
    }

    // str

    @Path("Conversion")
	public static final String str(@ParamName("value") final boolean value) {
		// Gives "true" or "false".
		return String.valueOf(value);
	}

    @Path("Conversion")
	public static final String str(@ParamName("value") final double d) {
        // Formats a double for the language: infinities become "inf" or "-inf", NaN becomes "nan",
        // integral values print without a fraction (3.0 as "3"), and other values use
        // Double.toString, so 2.5 prints "2.5".
        if (isinf(d))
            return (d < 0) ? "-inf" : "inf";
        if (isnan(d))
            return "nan";
		// The integral test comes after the infinity test because floor of infinity equals
		// infinity and would otherwise reach the long cast.
		if (Math.floor(d) == d)
            return Long.toString((long)d);
		return Double.toString(d);
	}

    @Path("Conversion")
	public static final String str(@ParamName("value") final String s) {
		// Identity overload so str accepts a value that is already a string.
		return s;
	}

    @Path("Conversion")
    public static String str(@ParamName("value") final BoolArray array) {
        // Delegates to BoolArray.toString; print and string concatenation use this same text.
        return array.toString();
    }

    @Path("Conversion")
    public static String str(@ParamName("value") final FloatArray array) {
        // Delegates to FloatArray.toString, so element formatting there may differ from
        // str(double).
        return array.toString();
    }

    @Path("Conversion")
    public static String str(@ParamName("value") final StringArray array) {
        // Delegates to StringArray.toString.
        return array.toString();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Array functions - C'tor
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Array")
    public static FloatArray floatArray() {
        // Returns the shared FloatArray.EMPTY_ARRAY constant rather than a new instance.
        return FloatArray.EMPTY_ARRAY;
    }

    @Path("Array")
    public static BoolArray boolArray() {
        // Shared empty BoolArray constant, as for the float constructor.
        return BoolArray.EMPTY_ARRAY;
    }

    @Path("Array")
    public static StringArray stringArray() {
        // Shared empty StringArray constant.
        return StringArray.EMPTY_ARRAY;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Array functions - Conversion
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Conversion")
    public static FloatArray floatArray(
            final @ParamName("values")
            FloatArray values) {
        // Already a FloatArray, so the same instance comes back unchanged.
        return values;
    }

    @Path("Conversion")
    public static FloatArray floatArray(
            final @ParamName("values")
            BoolArray values) {
        // Converts each boolean to 1.0 or 0.0 via _$float and keeps the row count.
        final int s = values.getValues().length;
        final double result[] = new double[s];
        for (int i=0; i<s; i++) {
            result[i] = _$float(values.getValues()[i]);
        }
        return new FloatArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static FloatArray floatArray(
            final @ParamName("values")
            StringArray values) {
        // Parses each string with _$float, so unparseable entries become NaN; e.g. ["1","x"] gives
        // [1, NaN].
        final int s = values.getValues().length;
        final double result[] = new double[s];
        for (int i=0; i<s; i++) {
            result[i] = _$float(values.getValues()[i]);
        }
        return new FloatArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static BoolArray boolArray(
            final @ParamName("values")
            FloatArray values) {
        // Uses bool(double) per element: zero is false, everything else including NaN is true.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = bool(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static BoolArray boolArray(
            final @ParamName("values")
            BoolArray values) {
        // Already a BoolArray, returned as the same instance.
        return values;
    }

    @Path("Conversion")
    public static BoolArray boolArray(
            final @ParamName("values")
            StringArray values) {
        // Uses bool(String) per element, so only the fixed false spellings map to false.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = bool(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static StringArray stringArray(
            final @ParamName("values")
            FloatArray values) {
        // Formats each number with str(double), e.g. [1, 2.5, NaN] gives ["1","2.5","nan"].
        final int s = values.getValues().length;
        final String result[] = new String[s];
        for (int i=0; i<s; i++) {
            result[i] = str(values.getValues()[i]);
        }
        return new StringArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static StringArray stringArray(
            final @ParamName("values")
            BoolArray values) {
        // Each boolean becomes "true" or "false", shaped like the input.
        final int s = values.getValues().length;
        final String result[] = new String[s];
        for (int i=0; i<s; i++) {
            result[i] = str(values.getValues()[i]);
        }
        return new StringArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static StringArray stringArray(
            final @ParamName("values")
            StringArray values) {
        // Already a StringArray, returned as the same instance.
        return values;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Conversion functions - isNull
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Conversion")
    public static boolean isNull(
            final @ParamName("value")
            double x) {
        // NaN is the null value for numbers here, so this is the same test as isnan.
        return Double.isNaN(x);
    }

    @Path("Conversion")
    public static boolean isNull(
            final @ParamName("value")
            String x) {
        // A string counts as null only when it equals the marker literal compared here exactly; a
        // null reference would throw from equals.
        return x.equals("\ue000");
    }

    @Path("Conversion")
    public static BoolArray isNull(
            final @ParamName("values")
            FloatArray values) {
        // Elementwise NaN test with the input's row count.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = isNull(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }

    @Path("Conversion")
    public static BoolArray isNull(
            final @ParamName("values")
            StringArray values) {
        // Elementwise string null test with the input's row count.
        final int s = values.getValues().length;
        final boolean result[] = new boolean[s];
        for (int i=0; i<s; i++) {
            result[i] = isNull(values.getValues()[i]);
        }
        return new BoolArray(result, values.getDim(0));
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Print functions
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Print")
    public static final boolean print(
            @ParamName("value")
            boolean x) {
        // Prints the text from str(boolean) to the stream named by CON and returns the argument,
        // so print can wrap an expression without changing its value.
        Log.getOutStream(CON).println(str(x));
        return x;
    }

    @Path("Print")
    public static final double print(
            @ParamName("value")
            double x) {
        // Numbers print in str(double) form, e.g. 4.0 as "4" and NaN as "nan".
        Log.getOutStream(CON).println(str(x));
        return x;
    }

    @Path("Print")
    public static final String print(
            @ParamName("value")
            final String s) {
        // Strings are printed as given, with no conversion.
        Log.getOutStream(CON).println(s);
        return s;
    }

    @Path("Print")
    public static final BoolArray print(
            @ParamName("value")
            final BoolArray s) {
        // Arrays print their toString text through str and come back unchanged.
        Log.getOutStream(CON).println(str(s));
        return s;
    }

    @Path("Print")
    public static final FloatArray print(
            @ParamName("value")
            final FloatArray s) {
        // Same pass-through printing for float arrays.
        Log.getOutStream(CON).println(str(s));
        return s;
    }

    @Path("Print")
    public static final StringArray print(
            @ParamName("value")
            final StringArray s) {
        // Same pass-through printing for string arrays.
        Log.getOutStream(CON).println(str(s));
        return s;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Miscellaneous
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Miscellaneous")
    public static double getFloatObjectAttr(
            @ParamName("name")
            final String name)
    { return getFloatObjectAttr(name, true); }

    /**
     * Like the other one-argument attribute getters in this group, forwards to the two-argument
     * form with sample set to true.
     */
    @Path("Miscellaneous")
    public static boolean getBoolObjectAttr(
            @ParamName("name")
            final String name)
    { return getBoolObjectAttr(name, true); }

    @Path("Miscellaneous")
    public static String getStringObjectAttr(
            @ParamName("name")
            final String name)
    { return getStringObjectAttr(name, true); }

    @Path("Miscellaneous")
    public static FloatArray getFloatArrayObjectAttr(
            @ParamName("name")
            final String name)
    { return getFloatArrayObjectAttr(name, true); }

    @Path("Miscellaneous")
    public static BoolArray getBoolArrayObjectAttr(
            @ParamName("name")
            final String name)
    { return getBoolArrayObjectAttr(name, true); }

    @Path("Miscellaneous")
    public static StringArray getStringArrayObjectAttr(
            @ParamName("name")
            final String name)
    { return getStringArrayObjectAttr(name, true); }

    /**
     * Reads the attribute through the shared env; sample is passed on untouched, so its effect is
     * decided inside FunctionEvaluation, and env must already have been installed by _$setupEnv.
     */
    @Path("Miscellaneous")
    public static double getFloatObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return env.getFloatObjectAttr(name, sample); }

    /**
     * Boolean attribute read through env with the caller's sample flag.
     */
    @Path("Miscellaneous")
    public static boolean getBoolObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return env.getBoolObjectAttr(name, sample); }

    /**
     * String attribute read through env's getStrObjectAttr.
     */
    @Path("Miscellaneous")
    public static String getStringObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return env.getStrObjectAttr(name, sample); }

    /**
     * Wraps the raw values from env in a new FloatArray with 1 as the row count, the same argument
     * transpose uses for a single-row result.
     */
    @Path("Miscellaneous")
    public static FloatArray getFloatArrayObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return new FloatArray(env.getFloatArrayObjectAttr(name, sample), 1); }

    /**
     * Boolean values from env wrapped as a single row.
     */
    @Path("Miscellaneous")
    public static BoolArray getBoolArrayObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return new BoolArray(env.getBoolArrayObjectAttr(name, sample), 1); }

    /**
     * String values from env wrapped as a single row.
     */
    @Path("Miscellaneous")
    public static StringArray getStringArrayObjectAttr(
            @ParamName("name")
            final String name,
            @ParamName("sample")
            final boolean sample) { return new StringArray(env.getStrArrayObjectAttr(name, sample), 1); }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Preprocessor functions
    //
    ///////////////////////////////////////////////////////////////////////////

    public static double _$getHandle(String name) { return env.getHandle(name); }

    public static double _$getHandle(double elementNr, boolean sample) { return 0; }

    public static double _$getHandle(double elementNr, double coordIdx) { return 0; }

    public static double _$getHandle(double rowElementNr, String rowElementNrStr) { return 0; }

    /**
     * Reads a boolean through env for a handle number obtained from _$getHandle.
     */
    public static boolean _$peekBool(double handle) { return env.peekBool(handle); }

    /**
     * Reads a number through env for a handle number.
     */
    public static double _$peekFloat(double handle) { return env.peekFloat(handle); }

    /**
     * Reads a string through env for a handle number.
     */
    public static String _$peekStr(double handle) { return env.peekStr(handle); }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Color functions (RGB)
    //
    ///////////////////////////////////////////////////////////////////////////

    public static final double red() {
        // Each color getter asks env, so they all report the values of whatever environment
        // _$setupEnv last installed.
        return env.red();
    }
    public static final double green() {
        return env.green();
    }
    public static final double blue() {
        return env.blue();
    }
    public static final double alpha() {
        return env.alpha();
    }
    public static final double hue() {
        // Hue comes from env like the RGB channels.
        return env.hue();
    }
    public static final double saturation() {
        return env.saturation();
    }
    public static final double brightness() {
        return env.brightness();
    }

    public static final double elevationDelta() {
        // Exposed under the name elevationDelta but answered by env.delta().
        return env.delta();
    }

    public static final double elevationOffset() {
        // Reads the env field directly rather than calling a method, so the value is whatever env
        // holds at call time.
        return env.elevationOffset;
    }

    public static final double minHeight() {
        // Direct read of env's minHeight field.
        return env.minHeight;
    }

    public static final double maxHeight() {
        // Direct read of env's maxHeight field.
        return env.maxHeight;
    }

    public static final double u() {
        // Direct read of env's u field.
        return env.u;
    }
    public static final double v() {
        // Direct read of env's v field.
        return env.v;
    }

    public static final double map_01(@ParamName("value") final double x,
                                      @ParamName("min") final double min,
                                      @ParamName("max") final double max) {
        // Passes the fixed bounds 0.0 and 1.0 together with min, max and x to MathUtilities.map;
        // how these are combined is decided there.
        return MathUtilities.map(0.0, 1.0, min, max, x);
    }

    /**
     * Stores env for the calling thread only; the static env field is not touched until _$setupEnv
     * runs on that same thread.
     */
    public static void _$setEnv(FunctionEvaluation env) { tlsEnv.set(env); }

    public static void _$setupEnv() {
        // Copies the calling thread's stored environment into the static env; if _$setEnv was
        // never called on this thread, ThreadLocal.get returns null and env becomes null.
        env = tlsEnv.get();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Array functions - Attributes
    //
    ///////////////////////////////////////////////////////////////////////////

    @Path("Array")
    public static double size(
            @ParamName("array")
            final FloatArray array) {
        // Counts all elements in the flat storage, so a 2x3 array has size 6.
        return array.getValues().length;
    }

    @Path("Array")
    public static double size(
            @ParamName("array")
            final BoolArray array) {
        // Total flat element count, as for float arrays.
        return array.getValues().length;
    }

    @Path("Array")
    public static double size(
            @ParamName("array")
            final StringArray array) {
        // Total flat element count, as for float arrays.
        return array.getValues().length;
    }

    @Deprecated
    @UseInstead("findFirst(array, value)")
    @Path("Array")
    public static double index(
            @ParamName("array")
            final BoolArray array,
            @ParamName("value")
            final boolean value) {
        // Forwards to findFirst with the same arguments.
        return findFirst(array, value);
    }

    @Deprecated
    @UseInstead("findFirst(array, value, 0)")
    @Path("Array")
    public static double index(
            @ParamName("array")
            final FloatArray array,
            @ParamName("value")
            final double value) {
        // Forwards with epsilon 0, which selects the exact-match path in findFirst.
        return findFirst(array, value, 0);
    }

    @Deprecated
    @UseInstead("findFirst(array, value, epsilon)")
    @Path("Array")
    public static double index(
            @ParamName("array")
            final FloatArray array,
            @ParamName("value")
            final double value,
            @ParamName("epsilon")
            final double epsilon) {
        // Forwards all three arguments to the tolerant findFirst.
        return findFirst(array, value, epsilon);
    }

    @Deprecated
    @UseInstead("findFirst(array, value)")
    @Path("Array")
    public static double index(
            @ParamName("array")
            final StringArray array,
            @ParamName("value")
            final String value) {
        // Forwards to the string findFirst.
        return findFirst(array, value);
    }

    // findFirst
    @Path("Array")
    public static double findFirst(
            @ParamName("array")
            final BoolArray array,
            @ParamName("value")
            final boolean value) {
        // Delegates to ArrayUtilities.firstIndexOf on the flat values; for a matrix the index is
        // the row-major position, not a row number.
        return ArrayUtilities.firstIndexOf(array.getValues(), value);
    }

    // findFirst
    @Path("Array")
    public static double findFirst(
            @ParamName("array")
            final FloatArray array,
            @ParamName("value")
            final double value,
            @ParamName("epsilon")
            final double epsilon) {
        // A zero epsilon takes the exact lookup in ArrayUtilities; any other epsilon scans for the
        // first element within that distance.
        if (epsilon == 0)
            return ArrayUtilities.firstIndexOf(array.getValues(), value);
        final double[] values = array.getValues();
        for (int i = 0; i < values.length; ++i) {
            // The tolerance is inclusive: [1.0, 2.05, 2.0] searched for 2 with epsilon 0.1 returns
            // 1, because 0.05 <= 0.1. A NaN element, a NaN epsilon or a negative epsilon never
            // matches in this loop.
            if (Math.abs( values[i]-value) <= epsilon)
                return i;
        }
        return -1;
    }

    // findFirst
    @Path("Array")
    public static double findFirst(
            @ParamName("array")
            final StringArray array,
            @ParamName("value")
            final String value) {
        // List.indexOf compares with equals, so the match is by content, and -1 comes back when no
        // element equals value; the result is the row-major flat position.
        return Arrays.asList(array.getValues()).indexOf(value);
    }

    // sort
    @Path("Array")
    public static FloatArray sortIndices(
            @ParamName("array")
            final FloatArray array) {
        // Returns, for each row, the flat indices of that row's elements ordered by value, so the
        // result has the input's shape. Example: 2x3 [3,1,2, 9,7,8] gives [1,2,0, 4,5,3].
        final double[] values = array.getValues();
        final int valuesLength = values.length;
        // Empty and single-element inputs return shared constants without sorting.
        if (valuesLength == 0)
            return FloatArray.EMPTY_ARRAY;
        if (valuesLength == 1)
            return FloatArray.DEFAULT_ELEMENT_ARRAY;

        // Indices are boxed because Arrays.sort with a comparator works on objects; that sort is
        // stable, so equal values keep their original order.
        final Integer[] boxedIndex = new Integer[valuesLength];
        for (int i = 0; i < valuesLength; i++) {
            boxedIndex[i] = i;
        }
        final int cols = array.getDim(1);
        // With one column every row holds a single element, so the identity order built above is
        // returned as is.
        if (cols > 1) {
            // indices are sorted within each row
            for (int i = 0; i < valuesLength; i+= cols) {
                // Sorts only the slice from i to i+cols, which is exactly one row; comparing the
                // two doubles is left to NumberUtilities.compareNoSignBit.
                Arrays.sort(boxedIndex, i, i+cols, (i0, i1) -> NumberUtilities.compareNoSignBit(values[i0], values[i1]));
            }
        }
        // Unboxes the sorted positions into doubles because the result is a FloatArray.
        final double index[] = new double[valuesLength];
        for (int i = 0; i < valuesLength; i++) {
            index[i] = boxedIndex[i];
        }
        return new FloatArray(index, array.getDim(0));
    }

    // sort
    @Path("Array")
    public static FloatArray sortIndices(
            @ParamName("array")
            final StringArray array) {
        // String version of sortIndices: same per-row ordering of flat indices, with elements
        // compared by String.compareTo.
        final String[] values = array.getValues();
        final int valuesLength = values.length;
        if (valuesLength == 0)
            return FloatArray.EMPTY_ARRAY;
        if (valuesLength == 1)
            return FloatArray.DEFAULT_ELEMENT_ARRAY;

        final Integer[] boxedIndex = new Integer[valuesLength];
        for (int i = 0; i < valuesLength; i++) {
            boxedIndex[i] = i;
        }
        final int cols = array.getDim(1);
        if (cols > 1) {
            for (int i = 0; i < valuesLength; i+= cols) {
                // compareTo is code-unit order, so "B" sorts before "a" within a row, and a null
                // element would throw.
                Arrays.sort(boxedIndex, i, i+cols, (i0, i1) -> values[i0].compareTo(values[i1]));
            }
        }
        final double index[] = new double[valuesLength];
        for (int i = 0; i < valuesLength; i++) {
            index[i] = boxedIndex[i];
        }
        return new FloatArray(index, array.getDim(0));
    }

    // sortRow
    @Path("Array")
    public static FloatArray sortRowIndices(
            @ParamName("array")
            final FloatArray array) {
        // Orders whole rows and returns the row numbers in sorted order as a single-row array;
        // rows [2,1], [1,5], [2,0] give [1, 2, 0].
        final int rows = array.getDim(0);
        if (rows == 0)
            return FloatArray.EMPTY_ARRAY;
        // A single row needs no sorting; the shared DEFAULT_ELEMENT_ARRAY constant is returned.
        if (rows == 1)
            return FloatArray.DEFAULT_ELEMENT_ARRAY;

        final Integer[] boxedIndex = new Integer[rows];
        for (int i = 0; i < rows; ++i) {
            boxedIndex[i] = i;
        }

        final int cols = array.getDim(1);
        final double[] values = array.getValues();
        // rows are compared lexicographically
        Arrays.sort(boxedIndex, 0, rows, (i0, i1) -> {
            // o0 and o1 are the flat offsets of the two rows being compared.
            int o0 = i0*cols;
            int o1 = i1*cols;
            for (int i = 0; i < cols; i++) {
                int compare = NumberUtilities.compareNoSignBit(values[o0 + i], values[o1 + i]);
                if (compare != 0)
                    return compare;
            }
            // Equal rows compare as 0, and because the sort is stable they keep their input order.
            return 0;
        });

        final double index[] = new double[rows];
        for (int r = 0; r < rows; ++r) {
            index[r] = boxedIndex[r];
        }
        // Row count 1: the sorted row numbers form one row.
        return new FloatArray(index, 1);
    }

    // sortRow
    @Path("Array")
    public static FloatArray sortRowIndices(
            @ParamName("array")
            final StringArray array) {
        // String version of sortRowIndices, with rows compared element by element using
        // String.compareTo.
        final int rows = array.getDim(0);
        if (rows == 0)
            return FloatArray.EMPTY_ARRAY;
        if (rows == 1)
            return FloatArray.DEFAULT_ELEMENT_ARRAY;

        final Integer[] boxedIndex = new Integer[rows];
        for (int i = 0; i < rows; ++i) {
            boxedIndex[i] = i;
        }

        final int cols = array.getDim(1);
        final String[] values = array.getValues();
        Arrays.sort(boxedIndex, 0, rows, (i0, i1) -> {
            int o0 = i0*cols;
            int o1 = i1*cols;
            for (int i = 0; i < cols; i++) {
                int compare = values[o0+i].compareTo(values[o1+i]);
                if (compare != 0)
                    return compare;
            }
            return 0;
        });

        final double index[] = new double[rows];
        for (int r = 0; r < rows; ++r) {
            index[r] = boxedIndex[r];
        }
        return new FloatArray(index, 1);
    }

    // FloatArray transpose(array)
    @Path("Array")
    public static FloatArray transpose(
            @ParamName("array")
            final FloatArray array) {
        // Swaps rows and columns.
        final double[] values = array.getValues();
        // Zero or one element is returned as the same instance, since transposing changes nothing.
        if (values.length <= 1)
            return array;
        final int rows = array.getDim(0);
        final int size = values.length;
        // A column, with every element in its own row, becomes one row; the flat order stays the
        // same, so only a clone with a new row count is needed.
        if (rows == size)
            return new FloatArray(values.clone(), 1);
        // A single row becomes a column with one row per element, again with unchanged flat order.
        if (rows == 1)
            return new FloatArray(values.clone(), size);
        final double[] transpose = new double[values.length];
        final int cols = array.getDim(1);
        // General case: element (r, c) at flat index i moves to c*rows + r. For a 2x3 input
        // [a,b,c, d,e,f] this yields the 3x2 result [a,d, b,e, c,f].
        for (int i = 0, r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c, ++i) {
                transpose[c*rows+r] = values[i];
            }
        }
        // The old column count becomes the new row count.
        return new FloatArray(transpose, cols);
    }

    // BoolArray transpose(array)
    @Path("Array")
    public static BoolArray transpose(
            @ParamName("array")
            final BoolArray array) {
        // Boolean transpose with the same shape shortcuts and index mapping as the float version.
        final boolean[] values = array.getValues();
        if (values.length <= 1)
            return array;
        final int rows = array.getDim(0);
        final int size = values.length;
        if (rows == size)
            return new BoolArray(values.clone(), 1);
        if (rows == 1)
            return new BoolArray(values.clone(), size);
        final boolean[] transpose = new boolean[values.length];
        final int cols = array.getDim(1);
        for (int i = 0, r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c, ++i) {
                transpose[c*rows+r] = values[i];
            }
        }
        return new BoolArray(transpose, cols);
    }

    // StringArray transpose(array)
    @Path("Array")
    public static StringArray transpose(
            @ParamName("array")
            final StringArray array) {
        // String transpose with the same shape shortcuts and index mapping as the float version.
        final String[] values = array.getValues();
        if (values.length <= 1)
            return array;
        final int rows = array.getDim(0);
        final int size = values.length;
        if (rows == size)
            return new StringArray(values.clone(), 1);
        if (rows == 1)
            return new StringArray(values.clone(), size);
        final String[] transpose = new String[values.length];
        final int cols = array.getDim(1);
        for (int i = 0, r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c, ++i) {
                transpose[c*rows+r] = values[i];
            }
        }
        return new StringArray(transpose, cols);
    }

    @Path("Array")
    public static double sum(
            @ParamName("array")
            final FloatArray array) {
        // Plain left-to-right addition over all flat elements; an empty array gives 0 and any NaN
        // makes the result NaN.
        double sum = 0;
        for (final double d : array.getValues()) {
            sum += d;
        }
        return sum;
    }

    // counts the true elements
    @Path("Array")
    public static double sum(
            @ParamName("array")
            final BoolArray array) {
        int sum = 0;
        for (final boolean b : array.getValues()) {
            if (b)
                ++sum;
        }
        // The int count widens to a double, so three true entries give 3.0.
        return sum;
    }

    // concatenates the strings
    @Path("Array")
    public static String sum(
            @ParamName("array")
            final StringArray array) {
        // Joins elements in row-major order with no separator, e.g. ["a","b","c"] gives "abc"; an
        // empty array gives an empty result.
        final StringBuilder sb = new StringBuilder();
        for (final String str : array.getValues()) {
            sb.append(str);
        }
        return sb.toString();
    }

    // =====================================================================

    // array[index]
    public static double _$item(
            final FloatArray array,
            final double index) {
        // A NaN index reads as 0 instead of failing.
        if (Double.isNaN(index)) return 0;
        final double ind = Math.rint(index); // round to nearest integer (result is double)
        // Any index outside [0, length) after rounding returns 0: for a 3-element array, 2.4
        // rounds to 2 and is read, while 2.6 rounds to 3 and gives 0.
        if (ind < 0 || ind >= array.getValues().length) return 0;
        return array.getValues()[(int)ind];
    }

    // matrix[rowIndex, colIndex]
    public static double _$item(
            final FloatArray array,
            final double rowIndex,
            final double colIndex) {
        // Either index being NaN returns 0.
        if (Double.isNaN(rowIndex) || Double.isNaN(colIndex)) return 0;
        final double rowInd = Math.rint(rowIndex);
        final double colInd = Math.rint(colIndex);
        // Each rounded index is checked against its own dimension, so a column index past the row
        // end does not wrap into the next row.
        if (rowInd < 0 || rowInd >= array.getDim(0) || colInd < 0 || colInd >= array.getDim(1)) return 0;
        // Row-major offset: for a 2x3 matrix, row 1 column 2 is flat index 1*3+2 = 5.
        final int i = (int)rowInd*array.getDim(1) + (int)colInd;
        return array.getValues()[i];
    }

    public static boolean _$item(
            final BoolArray array,
            final double index) {
        // Boolean lookup defaults to false for NaN or out-of-range indices, with the same rounding
        // as the float version.
        if (Double.isNaN(index)) return false;
        final double ind = Math.rint(index); // round to nearest integer (result is double)
        if (ind < 0 || ind >= array.getValues().length) return false;
        return array.getValues()[(int)ind];
    }

    public static boolean _$item(
            final BoolArray array,
            final double rowIndex,
            final double colIndex) {
        // Two-index boolean lookup, false whenever either index is NaN or outside its dimension.
        if (Double.isNaN(rowIndex) || Double.isNaN(colIndex)) return false;
        final double rowInd = Math.rint(rowIndex);
        final double colInd = Math.rint(colIndex);
        if (rowInd < 0 || rowInd >= array.getDim(0) || colInd < 0 || colInd >= array.getDim(1)) return false;
        final int i = (int)rowInd*array.getDim(1) + (int)colInd;
        return array.getValues()[i];
    }

    public static String _$item(
            final StringArray array,
            final double index) {
        // Missing string elements read as StringArray.EMPTY_STRING.
        if (Double.isNaN(index)) return StringArray.EMPTY_STRING;
        final double ind = Math.rint(index); // round to nearest integer (result is double)
        if (ind < 0 || ind >= array.getValues().length) return StringArray.EMPTY_STRING;
        return array.getValues()[(int)ind];
    }

    public static String _$item(
            final StringArray array,
            final double rowIndex,
            final double colIndex) {
        // Two-index string lookup with the same bounds rules, yielding EMPTY_STRING on failure.
        if (Double.isNaN(rowIndex) || Double.isNaN(colIndex)) return StringArray.EMPTY_STRING;
        final double rowInd = Math.rint(rowIndex);
        final double colInd = Math.rint(colIndex);
        if (rowInd < 0 || rowInd >= array.getDim(0) || colInd < 0 || colInd >= array.getDim(1)) return StringArray.EMPTY_STRING;
        final int i = (int)rowInd*array.getDim(1) + (int)colInd;
        return array.getValues()[i];
    }

    // array[FloatArray]
    public static FloatArray _$item(
            final FloatArray array,
            final FloatArray index) {
        // Looks up each index with the scalar _$item, so invalid entries become 0 rather than
        // failing; the result keeps the index array's row count.
        final double values[] = index.getValues();
        if (values.length==0)
            return FloatArray.EMPTY_ARRAY;
        final double result[] = new double[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i]);
        }
        return new FloatArray(result, index.getDim(0));
    }

    // matrix[FloatArray, double]
    public static FloatArray _$item(
            final FloatArray array,
            final FloatArray rowIndex,
            final double colIndex) {
        // Gathers one column at the given rows; the result has one element per row index and that
        // count as its row count, i.e. a column.
        final double values[] = rowIndex.getValues();
        if (values.length==0)
            return FloatArray.EMPTY_ARRAY;
        final double result[] = new double[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i], colIndex);
        }
        return new FloatArray(result, values.length);
    }

    // matrix[double, FloatArray]
    public static FloatArray _$item(
            final FloatArray array,
            final double rowIndex,
            final FloatArray colIndex) {
        // Gathers one row at the given columns; the result is built as a single row.
        final double values[] = colIndex.getValues();
        if (values.length==0)
            return FloatArray.EMPTY_ARRAY;
        final double result[] = new double[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, rowIndex, values[i]);
        }
        return new FloatArray(result, 1);
    }

    // matrix[FloatArray, FloatArray]
    public static FloatArray _$item(
            final FloatArray array,
            final FloatArray rowIndex,
            final FloatArray colIndex) {
        // Takes every combination of listed rows and columns: a 2-element row list and a 3-element
        // column list give a 2x3 result filled row by row.
        final double valuesRow[] = rowIndex.getValues();
        final double valuesCol[] = colIndex.getValues();
        // If either index list is empty the result is the shared empty array.
        if (valuesRow.length==0 || valuesCol.length==0)
            return FloatArray.EMPTY_ARRAY;
        final double result[] = new double[valuesRow.length*valuesCol.length];
        int i=0;
        for (int r = 0; r<valuesRow.length; ++r) {
            for (int c = 0; c<valuesCol.length; ++c) {
                result[i++] = _$item(array, valuesRow[r], valuesCol[c]);
            }
        }
        return new FloatArray(result, valuesRow.length);
    }

    // BoolArray[FloatArray]
    public static BoolArray _$item(
            final BoolArray array,
            final FloatArray index) {
        // Same gathering as the float version, with false for invalid indices.
        final double values[] = index.getValues();
        if (values.length==0)
            return BoolArray.EMPTY_ARRAY;
        final boolean result[] = new boolean[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i]);
        }
        return new BoolArray(result, index.getDim(0));
    }

    // matrix[FloatArray, double]
    public static BoolArray _$item(
            final BoolArray array,
            final FloatArray rowIndex,
            final double colIndex) {
        // Boolean column gather, returned with one row per row index.
        final double values[] = rowIndex.getValues();
        if (values.length==0)
            return BoolArray.EMPTY_ARRAY;
        final boolean result[] = new boolean[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i], colIndex);
        }
        return new BoolArray(result, values.length);
    }

    // matrix[double, FloatArray]
    public static BoolArray _$item(
            final BoolArray array,
            final double rowIndex,
            final FloatArray colIndex) {
        // Boolean row gather, returned as a single row.
        final double values[] = colIndex.getValues();
        if (values.length==0)
            return BoolArray.EMPTY_ARRAY;
        final boolean result[] = new boolean[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, rowIndex, values[i]);
        }
        return new BoolArray(result, 1);
    }

    // matrix[FloatArray, FloatArray]
    public static BoolArray _$item(
            final BoolArray array,
            final FloatArray rowIndex,
            final FloatArray colIndex) {
        // Boolean row-and-column gather into a rows-by-columns grid.
        final double valuesRow[] = rowIndex.getValues();
        final double valuesCol[] = colIndex.getValues();
        if (valuesRow.length==0 || valuesCol.length==0)
            return BoolArray.EMPTY_ARRAY;
        final boolean result[] = new boolean[valuesRow.length*valuesCol.length];
        int i=0;
        for (int r = 0; r<valuesRow.length; ++r) {
            for (int c = 0; c<valuesCol.length; ++c) {
                result[i++] = _$item(array, valuesRow[r], valuesCol[c]);
            }
        }
        return new BoolArray(result, valuesRow.length);
    }

    // StringArray[FloatArray]
    public static StringArray _$item(
            final StringArray array,
            final FloatArray index) {
        // Same gathering as the float version, with EMPTY_STRING for invalid indices.
        final double values[] = index.getValues();
        if (values.length==0)
            return StringArray.EMPTY_ARRAY;
        final String result[] = new String[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i]);
        }
        return new StringArray(result, index.getDim(0));
    }

    // matrix[FloatArray, double]
    public static StringArray _$item(
            final StringArray array,
            final FloatArray rowIndex,
            final double colIndex) {
        // String column gather, returned with one row per row index.
        final double values[] = rowIndex.getValues();
        if (values.length==0)
            return StringArray.EMPTY_ARRAY;
        final String result[] = new String[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, values[i], colIndex);
        }
        return new StringArray(result, values.length);
    }

    // matrix[double, FloatArray]
    public static StringArray _$item(
            final StringArray array,
            final double rowIndex,
            final FloatArray colIndex) {
        // String row gather, returned as a single row.
        final double values[] = colIndex.getValues();
        if (values.length==0)
            return StringArray.EMPTY_ARRAY;
        final String result[] = new String[values.length];
        for (int i=0; i<result.length; ++i) {
            result[i] = _$item(array, rowIndex, values[i]);
        }
        return new StringArray(result, 1);
    }

    // matrix[FloatArray, FloatArray]
    public static StringArray _$item(
            final StringArray array,
            final FloatArray rowIndex,
            final FloatArray colIndex) {
        // String row-and-column gather into a rows-by-columns grid.
        final double valuesRow[] = rowIndex.getValues();
        final double valuesCol[] = colIndex.getValues();
        if (valuesRow.length==0 || valuesCol.length==0)
            return StringArray.EMPTY_ARRAY;
        final String result[] = new String[valuesRow.length*valuesCol.length];
        int i=0;
        for (int r = 0; r<valuesRow.length; ++r) {
            for (int c = 0; c<valuesCol.length; ++c) {
                result[i++] = _$item(array, valuesRow[r], valuesCol[c]);
            }
        }
        return new StringArray(result, valuesRow.length);
    }

    // array[BoolArray]
    public static FloatArray _$item(
            final FloatArray array,
            final BoolArray index) {
        // findAll turns the mask into a FloatArray of indices, and the index-array overload does
        // the lookup.
        return _$item(array, findAll(index));
    }

    // array[BoolArray, double]
    public static FloatArray _$item(
            final FloatArray array,
            final BoolArray rowIndex,
            final double colIndex) {
        // The row mask becomes an index list; the column stays a scalar, so the result is a
        // column.
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[BoolArray, FloatArray]
    public static FloatArray _$item(
            final FloatArray array,
            final BoolArray rowIndex,
            final FloatArray colIndex) {
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[double, BoolArray]
    public static FloatArray _$item(
            final FloatArray array,
            final double rowIndex,
            final BoolArray colIndex) {
        // The column mask becomes an index list; the row stays a scalar, so the result is a single
        // row.
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[FloatArray, BoolArray]
    public static FloatArray _$item(
            final FloatArray array,
            final FloatArray rowIndex,
            final BoolArray colIndex) {
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[BoolArray, BoolArray]
    public static FloatArray _$item(
            final FloatArray array,
            final BoolArray rowIndex,
            final BoolArray colIndex) {
        // Both masks are converted, giving the grid of every selected row with every selected
        // column.
        return _$item(array, findAll(rowIndex), findAll(colIndex));
    }

    // array[BoolArray]
    public static BoolArray _$item(
            final BoolArray array,
            final BoolArray index) {
        // Boolean array indexed by a mask, through the same findAll conversion.
        return _$item(array, findAll(index));
    }

    // array[BoolArray, double]
    public static BoolArray _$item(
            final BoolArray array,
            final BoolArray rowIndex,
            final double colIndex) {
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[BoolArray, FloatArray]
    public static BoolArray _$item(
            final BoolArray array,
            final BoolArray rowIndex,
            final FloatArray colIndex) {
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[double, BoolArray]
    public static BoolArray _$item(
            final BoolArray array,
            final double rowIndex,
            final BoolArray colIndex) {
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[FloatArray, BoolArray]
    public static BoolArray _$item(
            final BoolArray array,
            final FloatArray rowIndex,
            final BoolArray colIndex) {
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[BoolArray, BoolArray]
    public static BoolArray _$item(
            final BoolArray array,
            final BoolArray rowIndex,
            final BoolArray colIndex) {
        return _$item(array, findAll(rowIndex), findAll(colIndex));
    }

    // array[BoolArray]
    public static StringArray _$item(
            final StringArray array,
            final BoolArray index) {
        // String array indexed by a mask, through the same findAll conversion.
        return _$item(array, findAll(index));
    }

    // array[BoolArray, double]
    public static StringArray _$item(
            final StringArray array,
            final BoolArray rowIndex,
            final double colIndex) {
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[BoolArray, FloatArray]
    public static StringArray _$item(
            final StringArray array,
            final BoolArray rowIndex,
            final FloatArray colIndex) {
        return _$item(array, findAll(rowIndex), colIndex);
    }

    // array[double, BoolArray]
    public static StringArray _$item(
            final StringArray array,
            final double rowIndex,
            final BoolArray colIndex) {
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[FloatArray, BoolArray]
    public static StringArray _$item(
            final StringArray array,
            final FloatArray rowIndex,
            final BoolArray colIndex) {
        return _$item(array, rowIndex, findAll(colIndex));
    }

    // array[BoolArray, BoolArray]
    public static StringArray _$item(
            final StringArray array,
            final BoolArray rowIndex,
            final BoolArray colIndex) {
        return _$item(array, findAll(rowIndex), findAll(colIndex));
    }

    // =====================================================================

    // BoolArray setElems(array, index, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("index")
            double index,
            final @ParamName("value")
            boolean value)
    {
        // getValidIndex returns null for an index that cannot be used, in which case the input
        // array is returned unchanged; otherwise the value is written into the array that
        // getResizedArray returns for that index.
        final Integer ind = getValidIndex(index);
        if (ind == null) return array;
        final BoolArray result = getResizedArray(array, ind);
        // The write goes into result, which is the array handed back, so callers must use the
        // return value.
        result.getValues()[ind] = value;
        return result;
    }

    // BoolArray setElems(array, rowIndex, colIndex, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            boolean value)
    {
        // Both indices must pass getValidIndex; if either fails the original array is returned and
        // nothing is written.
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final BoolArray result = getResizedArray(array, ri, ci);
        final boolean values[] = result.getValues();
        // Uses the column count of result, not of array, so the offset matches the storage
        // actually written.
        values[ri*result.getDim(1)+ci] = value;
        return result;
    }

    // FloatArray setElems(array, index, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("index")
            double index,
            final @ParamName("value")
            double value)
    {
        // Float counterpart of the single-index assignment, with the same null-index early return.
        final Integer ind = getValidIndex(index);
        if (ind == null) return array;
        final FloatArray result = getResizedArray(array, ind);
        result.getValues()[ind] = value;
        return result;
    }

    // FloatArray setElems(array, rowIndex, colIndex, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            double value)
    {
        // Float counterpart of the row-and-column assignment.
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final FloatArray result = getResizedArray(array, ri, ci);
        final double values[] = result.getValues();
        values[ri*result.getDim(1)+ci] = value;
        return result;
    }

    // StringArray setElems(array, index, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("index")
            double index,
            final @ParamName("value")
            String value)
    {
        // String counterpart of the single-index assignment.
        final Integer ind = getValidIndex(index);
        if (ind == null) return array;
        final StringArray result = getResizedArray(array, ind);
        result.getValues()[ind] = value;
        return result;
    }

    // StringArray setElems(array, rowIndex, colIndex, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            String value)
    {
        // String counterpart of the row-and-column assignment.
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final StringArray result = getResizedArray(array, ri, ci);
        final String values[] = result.getValues();
        values[ri*result.getDim(1)+ci] = value;
        return result;
    }

     // BoolArray setElems(array, indices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("value")
            boolean value)
    {
        // Every listed index receives the same value. getValidMaxIndex sizes the target in a
        // single getResizedArray call, and indices that fail getValidIndex are skipped inside the
        // loop.
        final double indexValues[] = indices.getValues();
        final Integer maxIndex = getValidMaxIndex(indexValues);
        // A null maximum leaves the input array unchanged.
        if (maxIndex == null)
            return array;
        final BoolArray result = getResizedArray(array, maxIndex);
        final boolean resultValues[] = result.getValues();
        for (final double d : indexValues) {
            final Integer ind = getValidIndex(d);
            if (ind == null) continue;
            resultValues[ind] = value;
        }
        return result;
    }

    // BoolArray setElems(array, indices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("values")
            BoolArray values)
    {
        final double indexValues[] = indices.getValues();
        final boolean newValues[] = values.getValues();
        // indices and values are paired by position, so their lengths must match; otherwise an
        // UnsupportedOperationException reports both sizes, e.g. "3 vs. 2".
        if (indexValues.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + indexValues.length + " vs. " + newValues.length);

        final Integer maxIndex = getValidMaxIndex(indexValues);
        if (maxIndex == null)
            return array;
        final BoolArray result = getResizedArray(array, maxIndex);
        final boolean resultValues[] = result.getValues();
        for (int i = 0; i < indexValues.length; ++i) {
            final Integer ind = getValidIndex(indexValues[i]);
            if (ind == null) continue;
            // When an index repeats, the later pair wins because writes happen in list order.
            resultValues[ind] = newValues[i];
        }
        return result;
    }

    // BoolArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            boolean value)
    {
        // Sets one column at several rows; the target is resized once to cover the largest valid
        // row and the given column.
        final double rowInd[] = rowIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final BoolArray result = getResizedArray(array, maxRow, ci);
        final boolean values[] = result.getValues();
        // cols is read after resizing so ri*cols+ci addresses the grown storage.
        final int cols = result.getDim(1);
        for (final double indx : rowInd) {
            final Integer ri = getValidIndex(indx);
            if (ri == null) continue;
            values[ri * cols + ci] = value;
        }
        return result;
    }

    // BoolArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            BoolArray values)
    {
        final double rowInd[] = rowIndices.getValues();
        final boolean newValues[] = values.getValues();
        // Each row index pairs with the value at the same position, so the counts must match
        // before anything is resized.
        if (rowInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + rowInd.length + " vs. " + newValues.length);

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final BoolArray result = getResizedArray(array, maxRow, ci);
        final boolean resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            resultValues[ri * cols + ci] = newValues[i];
        }
        return result;
    }

    // BoolArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        // Sets several columns in one row; rc is that row's flat offset, computed once.
        final double colInd[] = colIndices.getValues();
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final BoolArray result = getResizedArray(array, ri, maxCol);
        final boolean values[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (final double indx : colInd) {
            final Integer ci = getValidIndex(indx);
            if (ci == null) continue;
            values[rc + ci] = value;
        }
        return result;
    }

    // BoolArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        final double colInd[] = colIndices.getValues();
        final boolean newValues[] = values.getValues();
        // Each column index pairs with the value at the same position, checked before resizing.
        if (colInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + colInd.length + " vs. " + newValues.length);

        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final BoolArray result = getResizedArray(array, ri, maxCol);
        final boolean resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (int i = 0; i < colInd.length; ++i) {
            final Integer ci = getValidIndex(colInd[i]);
            if (ci == null) continue;
            resultValues[rc + ci] = newValues[i];
        }
        return result;
    }

    // BoolArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        // Writes value into every (row, column) pair from the two index lists, like a block
        // assignment: rows [0,2] with columns [1] set positions (0,1) and (2,1).
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final BoolArray result = getResizedArray(array, maxRow, maxCol);
        final boolean values[] = result.getValues();
        final int cols = result.getDim(1);
        for (final double r : rowInd) {
            final Integer ri = getValidIndex(r);
            if (ri == null) continue;
            final int rc = ri * cols;
            for (final double c : colInd) {
                final Integer ci = getValidIndex(c);
                if (ci == null) continue;
                values[rc + ci] = value;
            }
        }
        return result;
    }

    // BoolArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        // values must be a rowIndices.length by colIndices.length matrix; its element (i, j) goes
        // to (rowIndices[i], colIndices[j]).
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final boolean newValues[] = values.getValues();
        final int rows = values.getDim(0);
        final int cols = values.getDim(1);
        // Shape check against values' own dimensions, with a message such as "(2x3) vs. (3x2)".
        if ((rowInd.length != rows) || (colInd.length != cols))
            throw new UnsupportedOperationException("Array dimensions do not match: ("
                    + rowInd.length + "x" + colInd.length + ") vs. (" + rows + "x" + cols + ")");

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final BoolArray result = getResizedArray(array, maxRow, maxCol);
        final boolean resultValues[] = result.getValues();
        // Two column counts are in play: resultCols addresses the target and cols addresses
        // values.
        final int resultCols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            final int rc = ri * resultCols;
            // ic is row i's offset into values; a skipped row or column leaves the matching values
            // unused.
            final int ic = i * cols;
            for (int j = 0; j < colInd.length; ++j) {
                final Integer ci = getValidIndex(colInd[j]);
                if (ci == null) continue;
                resultValues[rc + ci] = newValues[ic + j];
            }
        }
        return result;
    }

    // FloatArray setElems(array, indices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("value")
            double value)
    {
        // Float counterpart of the one-value-to-many-indices assignment.
        final double indexValues[] = indices.getValues();
        final Integer maxIndex = getValidMaxIndex(indexValues);
        if (maxIndex == null)
            return array;
        final FloatArray result = getResizedArray(array, maxIndex);
        final double resultValues[] = result.getValues();
        for (final double d : indexValues) {
            final Integer ind = getValidIndex(d);
            if (ind == null) continue;
            resultValues[ind] = value;
        }
        return result;
    }

    // FloatArray setElems(array, indices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("values")
            FloatArray values)
    {
        final double indexValues[] = indices.getValues();
        final double newValues[] = values.getValues();
        // Float values pair with indices by position and must match in count.
        if (indexValues.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + indexValues.length + " vs. " + newValues.length);

        final Integer maxIndex = getValidMaxIndex(indexValues);
        if (maxIndex == null)
            return array;
        final FloatArray result = getResizedArray(array, maxIndex);
        final int rows = result.getDim(0);
        final double resultValues[] = result.getValues();
        for (int i = 0; i < indexValues.length; ++i) {
            final Integer ind = getValidIndex(indexValues[i]);
            if (ind == null) continue;
            resultValues[ind] = newValues[i];
        }
        // Wraps resultValues in a new FloatArray with the row count read from result, instead of
        // returning result itself.
        return new FloatArray(resultValues, rows);
    }

    // FloatArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            double value)
    {
        // Float counterpart of setting one column at several rows.
        final double rowInd[] = rowIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final FloatArray result = getResizedArray(array, maxRow, ci);
        final double values[] = result.getValues();
        final int cols = result.getDim(1);
        for (final double indx : rowInd) {
            final Integer ri = getValidIndex(indx);
            if (ri == null) continue;
            values[ri * cols + ci] = value;
        }
        return result;
    }

    // FloatArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            FloatArray values)
    {
        final double rowInd[] = rowIndices.getValues();
        final double newValues[] = values.getValues();
        // Float row indices and values must match in count before resizing.
        if (rowInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + rowInd.length + " vs. " + newValues.length);

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final FloatArray result = getResizedArray(array, maxRow, ci);
        final double resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            resultValues[ri * cols + ci] = newValues[i];
        }
        return result;
    }

    // FloatArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            double value)
    {
        // Float counterpart of setting several columns in one row.
        final double colInd[] = colIndices.getValues();
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final FloatArray result = getResizedArray(array, ri, maxCol);
        final double values[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (final double indx : colInd) {
            final Integer ci = getValidIndex(indx);
            if (ci == null) continue;
            values[rc + ci] = value;
        }
        return result;
    }

    // FloatArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        final double colInd[] = colIndices.getValues();
        final double newValues[] = values.getValues();
        // Float column indices and values must match in count before resizing.
        if (colInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + colInd.length + " vs. " + newValues.length);

        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final FloatArray result = getResizedArray(array, ri, maxCol);
        final double resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (int i = 0; i < colInd.length; ++i) {
            final Integer ci = getValidIndex(colInd[i]);
            if (ci == null) continue;
            resultValues[rc + ci] = newValues[i];
        }
        return result;
    }

    // FloatArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            double value)
    {
        // Float block assignment of one value to every listed row and column pair.
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final FloatArray result = getResizedArray(array, maxRow, maxCol);
        final double values[] = result.getValues();
        final int cols = result.getDim(1);
        for (final double r : rowInd) {
            final Integer ri = getValidIndex(r);
            if (ri == null) continue;
            final int rc = ri * cols;
            for (final double c : colInd) {
                final Integer ci = getValidIndex(c);
                if (ci == null) continue;
                values[rc + ci] = value;
            }
        }
        return result;
    }

    // FloatArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final double newValues[] = values.getValues();
        final int rows = values.getDim(0);
        final int cols = values.getDim(1);
        // Float values must be shaped rowIndices.length by colIndices.length, as in the boolean
        // version.
        if ((rowInd.length != rows) || (colInd.length != cols))
            throw new UnsupportedOperationException("Array dimensions do not match: ("
                    + rowInd.length + "x" + colInd.length + ") vs. (" + rows + "x" + cols + ")");

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final FloatArray result = getResizedArray(array, maxRow, maxCol);
        final double resultValues[] = result.getValues();
        final int resultCols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            final int rc = ri * resultCols;
            final int ic = i * cols;
            for (int j = 0; j < colInd.length; ++j) {
                final Integer ci = getValidIndex(colInd[j]);
                if (ci == null) continue;
                resultValues[rc + ci] = newValues[ic + j];
            }
        }
        return result;
    }

    // StringArray setElems(array, indices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("value")
            String value)
    {
        // String counterpart of the one-value-to-many-indices assignment.
        final double indexValues[] = indices.getValues();
        final Integer maxIndex = getValidMaxIndex(indexValues);
        if (maxIndex == null)
            return array;
        final StringArray result = getResizedArray(array, maxIndex);
        final String resultValues[] = result.getValues();
        for (final double d : indexValues) {
            final Integer ind = getValidIndex(d);
            if (ind == null) continue;
            resultValues[ind] = value;
        }
        return result;
    }

    // StringArray setElems(array, indices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("indices")
            FloatArray indices,
            final @ParamName("values")
            StringArray values)
    {
        final double indexValues[] = indices.getValues();
        final String newValues[] = values.getValues();
        // String values pair with indices by position and must match in count.
        if (indexValues.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + indexValues.length + " vs. " + newValues.length);

        final Integer maxIndex = getValidMaxIndex(indexValues);
        if (maxIndex == null)
            return array;
        final StringArray result = getResizedArray(array, maxIndex);
        final String resultValues[] = result.getValues();
        for (int i = 0; i < indexValues.length; ++i) {
            final Integer ind = getValidIndex(indexValues[i]);
            if (ind == null) continue;
            resultValues[ind] = newValues[i];
        }
        return result;
    }

    // StringArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            String value)
    {
        // String counterpart of setting one column at several rows.
        final double rowInd[] = rowIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final StringArray result = getResizedArray(array, maxRow, ci);
        final String values[] = result.getValues();
        final int cols = result.getDim(1);
        for (final double indx : rowInd) {
            final Integer ri = getValidIndex(indx);
            if (ri == null) continue;
            values[ri * cols + ci] = value;
        }
        return result;
    }

    // StringArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            StringArray values)
    {
        final double rowInd[] = rowIndices.getValues();
        final String newValues[] = values.getValues();
        // String row indices and values must match in count before resizing.
        if (rowInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + rowInd.length + " vs. " + newValues.length);

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer ci = getValidIndex(colIndex);
        if (ci == null) return array;
        final StringArray result = getResizedArray(array, maxRow, ci);
        final String resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            resultValues[ri * cols + ci] = newValues[i];
        }
        return result;
    }

    // StringArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            String value)
    {
        // String counterpart of setting several columns in one row.
        final double colInd[] = colIndices.getValues();
        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final StringArray result = getResizedArray(array, ri, maxCol);
        final String values[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (final double indx : colInd) {
            final Integer ci = getValidIndex(indx);
            if (ci == null) continue;
            values[rc + ci] = value;
        }
        return result;
    }

    // StringArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        final double colInd[] = colIndices.getValues();
        final String newValues[] = values.getValues();
        // String column indices and values must match in count before resizing.
        if (colInd.length != newValues.length)
            throw new UnsupportedOperationException("Array sizes do not match: " + colInd.length + " vs. " + newValues.length);

        final Integer ri = getValidIndex(rowIndex);
        if (ri == null) return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final StringArray result = getResizedArray(array, ri, maxCol);
        final String resultValues[] = result.getValues();
        final int cols = result.getDim(1);
        final int rc = ri * cols;
        for (int i = 0; i < colInd.length; ++i) {
            final Integer ci = getValidIndex(colInd[i]);
            if (ci == null) continue;
            resultValues[rc + ci] = newValues[i];
        }
        return result;
    }

    // StringArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            String value)
    {
        // String block assignment of one value to every listed row and column pair.
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final StringArray result = getResizedArray(array, maxRow, maxCol);
        final String values[] = result.getValues();
        final int cols = result.getDim(1);
        for (final double r : rowInd) {
            final Integer ri = getValidIndex(r);
            if (ri == null) continue;
            final int rc = ri * cols;
            for (final double c : colInd) {
                final Integer ci = getValidIndex(c);
                if (ci == null) continue;
                values[rc + ci] = value;
            }
        }
        return result;
    }

    // StringArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        final double rowInd[] = rowIndices.getValues();
        final double colInd[] = colIndices.getValues();
        final String newValues[] = values.getValues();
        final int rows = values.getDim(0);
        final int cols = values.getDim(1);
        // String values must be shaped rowIndices.length by colIndices.length, as in the boolean
        // version.
        if ((rowInd.length != rows) || (colInd.length != cols))
            throw new UnsupportedOperationException("Array dimensions do not match: ("
                    + rowInd.length + "x" + colInd.length + ") vs. (" + rows + "x" + cols + ")");

        final Integer maxRow = getValidMaxIndex(rowInd);
        if (maxRow == null)
            return array;
        final Integer maxCol = getValidMaxIndex(colInd);
        if (maxCol == null)
            return array;
        final StringArray result = getResizedArray(array, maxRow, maxCol);
        final String resultValues[] = result.getValues();
        final int resultCols = result.getDim(1);
        for (int i = 0; i < rowInd.length; ++i) {
            final Integer ri = getValidIndex(rowInd[i]);
            if (ri == null) continue;
            final int rc = ri * resultCols;
            final int ic = i * cols;
            for (int j = 0; j < colInd.length; ++j) {
                final Integer ci = getValidIndex(colInd[j]);
                if (ci == null) continue;
                resultValues[rc + ci] = newValues[ic + j];
            }
        }
        return result;
    }

    // =====================================================================

    // BoolArray setElems(array, indices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("values")
            BoolArray values)
    {
        // Mask form: findAll converts the mask to positions and the index-array overload does the
        // work, including the size check against values.
        return setElems(array, findAll(indices), values);
    }

    // BoolArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            BoolArray values)
    {
        // Only the row mask is converted; the column stays a scalar.
        return setElems(array, findAll(rowIndices), colIndex, values);
    }

    // BoolArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        return setElems(array, findAll(rowIndices), colIndices, values);
    }

    // BoolArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        return setElems(array, rowIndex, findAll(colIndices), values);
    }

    // BoolArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        return setElems(array, rowIndices, findAll(colIndices), values);
    }

    // BoolArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            BoolArray values)
    {
        // Both masks are converted, so values must be shaped as the count of selected rows by the
        // count of selected columns.
        return setElems(array, findAll(rowIndices), findAll(colIndices), values);
    }

    // FloatArray setElems(array, indices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("values")
            FloatArray values)
    {
        // Float mask form, forwarding through findAll to the index-array overload.
        return setElems(array, findAll(indices), values);
    }

    // FloatArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            FloatArray values)
    {
        return setElems(array, findAll(rowIndices), colIndex, values);
    }

    // FloatArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        return setElems(array, findAll(rowIndices), colIndices, values);
    }

    // FloatArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        return setElems(array, rowIndex, findAll(colIndices), values);
    }

    // FloatArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        return setElems(array, rowIndices, findAll(colIndices), values);
    }

    // FloatArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            FloatArray values)
    {
        // Both float masks are converted before the block assignment.
        return setElems(array, findAll(rowIndices), findAll(colIndices), values);
    }

    // StringArray setElems(array, indices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("values")
            StringArray values)
    {
        // String mask form, forwarding through findAll to the index-array overload.
        return setElems(array, findAll(indices), values);
    }

    // StringArray setElems(array, rowIndices, colIndex, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("values")
            StringArray values)
    {
        return setElems(array, findAll(rowIndices), colIndex, values);
    }

    // StringArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        return setElems(array, findAll(rowIndices), colIndices, values);
    }

    // StringArray setElems(array, rowIndex, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        return setElems(array, rowIndex, findAll(colIndices), values);
    }

    // StringArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        return setElems(array, rowIndices, findAll(colIndices), values);
    }

    // StringArray setElems(array, rowIndices, colIndices, values)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("values")
            StringArray values)
    {
        // Both string masks are converted before the block assignment.
        return setElems(array, findAll(rowIndices), findAll(colIndices), values);
    }

    // =====================================================================

    // BoolArray setElems(array, indices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("value")
            boolean value)
    {
        // A single value is written at every position the converted mask lists.
        return setElems(array, findAll(indices), value);
    }

    // BoolArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            boolean value)
    {
        return setElems(array, findAll(rowIndices), colIndex, value);
    }

    // BoolArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        return setElems(array, findAll(rowIndices), colIndices, value);
    }

    // BoolArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        return setElems(array, rowIndex, findAll(colIndices), value);
    }

    // BoolArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        return setElems(array, rowIndices, findAll(colIndices), value);
    }

    // BoolArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static BoolArray setElems(
            final @ParamName("array")
            BoolArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            boolean value)
    {
        // Only the column mask is converted here; the call resolves to the overload taking a
        // BoolArray of rows and a FloatArray of columns, which converts the rows in turn.
        return setElems(array, rowIndices, findAll(colIndices), value);
    }

    // FloatArray setElems(array, indices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("value")
            double value)
    {
        // Float mask form with one value for every listed position.
        return setElems(array, findAll(indices), value);
    }

    // FloatArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            double value)
    {
        return setElems(array, findAll(rowIndices), colIndex, value);
    }

    // FloatArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            double value)
    {
        return setElems(array, findAll(rowIndices), colIndices, value);
    }

    // FloatArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            double value)
    {
        return setElems(array, rowIndex, findAll(colIndices), value);
    }

    // FloatArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            double value)
    {
        return setElems(array, rowIndices, findAll(colIndices), value);
    }

    // FloatArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static FloatArray setElems(
            final @ParamName("array")
            FloatArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            double value)
    {
        // As in the boolean version, only the column mask is converted here and the overload
        // taking a BoolArray of rows converts the rows.
        return setElems(array, rowIndices, findAll(colIndices), value);
    }

    // StringArray setElems(array, indices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("indices")
            BoolArray indices,
            final @ParamName("value")
            String value)
    {
        // String mask form with one value for every listed position.
        return setElems(array, findAll(indices), value);
    }

    // StringArray setElems(array, rowIndices, colIndex, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndex")
            double colIndex,
            final @ParamName("value")
            String value)
    {
        return setElems(array, findAll(rowIndices), colIndex, value);
    }

    // StringArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            FloatArray colIndices,
            final @ParamName("value")
            String value)
    {
        return setElems(array, findAll(rowIndices), colIndices, value);
    }

    // StringArray setElems(array, rowIndex, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndex")
            double rowIndex,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            String value)
    {
        return setElems(array, rowIndex, findAll(colIndices), value);
    }

    // StringArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            FloatArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            String value)
    {
        return setElems(array, rowIndices, findAll(colIndices), value);
    }

    // StringArray setElems(array, rowIndices, colIndices, value)
    @Path("Array")
    public static StringArray setElems(
            final @ParamName("array")
            StringArray array,
            final @ParamName("rowIndices")
            BoolArray rowIndices,
            final @ParamName("colIndices")
            BoolArray colIndices,
            final @ParamName("value")
            String value)
    {
        // Both string masks are converted before writing the single value.
        return setElems(array, findAll(rowIndices), findAll(colIndices), value);
    }

    // =====================================================================

    public static FloatArray _$createArray(final double[] values, int dim) {
        // Wraps the given values with dim as the row count.
        return new FloatArray(values, dim);
    }

    public static BoolArray _$createArray(final boolean[] values, int dim) {
        return new BoolArray(values, dim);
    }

    public static StringArray _$createArray(final String[] values, int dim) {
        // String arrays with more than one row pass through
        // FunctionEvaluation.replaceNullWithEmptyString first; single-row input is used as given.
        return new StringArray(dim>1 ? FunctionEvaluation.replaceNullWithEmptyString(values) : values, dim);
    }

    public static FloatArray _$createArray(final double[] values, FloatArray[] children, boolean[] appendWithSpace, int[] rowDim) {
        // Composite form: values, child arrays, appendWithSpace flags and rowDim go straight to
        // the FloatArray constructor, which decides how they combine.
        return new FloatArray(values, children, appendWithSpace, rowDim);
    }

    public static BoolArray _$createArray(final boolean[] values, BoolArray[] children, boolean[] appendWithSpace, int[] rowDim) {
        return new BoolArray(values, children, appendWithSpace, rowDim);
    }

    public static StringArray _$createArray(final String[] values, StringArray[] children, boolean[] appendWithSpace, int[] rowDim) {
        return new StringArray(values, children, appendWithSpace, rowDim);
    }

    public static FloatArray _$createSequenceFloatArray(double firstElement, double lastElement) {
        // The step defaults to 1, so 1 to 4 gives [1,2,3,4] and 4 to 1 gives an empty array.
        return _$createSequenceFloatArray(firstElement, 1, lastElement);
    }

    // TODO: handle large and small numbers,
    public static FloatArray _$createSequenceFloatArray(double firstElement, double deltaElement, double lastElement) {
        // Returns the empty array unless the step moves from first toward last: positive with
        // first <= last or negative with first >= last. A zero or NaN step fails both tests, as
        // does a NaN bound.
        if (!(deltaElement > 0 && firstElement <= lastElement) && !(deltaElement < 0 && firstElement >= lastElement))
            return FloatArray.EMPTY_ARRAY;

        double segpos = firstElement;
        // all inclusive: +1, we do not allow out of range
        double numberOfElements = Math.floor((lastElement - firstElement) / deltaElement + 1);
        // Checks whether the last generated element lands on lastElement within
        // MathUtilities.approximatelyEqual. Example 0, 0.1, 0.3: 0.3/0.1 is 2.9999999999999996 in
        // doubles, so the count floors to 3 and the last element would be 0.2.
        boolean lastFit = MathUtilities.approximatelyEqual(segpos + (numberOfElements - 1) * deltaElement, lastElement);
        if (!lastFit) {
            // Assertions run only when enabled with -ea; this one states that when the last value
            // misses, one step fewer must miss too, unless an input is NaN or infinite.
            assert NumberUtilities.isNaNorInf(new double[]{firstElement, deltaElement, lastElement}) || !MathUtilities.approximatelyEqual(segpos + (numberOfElements - 2) * deltaElement, lastElement);
            // Floating-point division can drop one element, so if one more step reaches
            // lastElement the count grows by one. In the example 3*0.1 is 0.30000000000000004,
            // close enough, giving 4 elements.
            if (MathUtilities.approximatelyEqual(segpos + numberOfElements * deltaElement, lastElement)) {
                lastFit = true;
                numberOfElements++;
            }
        }
        assert NumberUtilities.isNaNorInf(new double[]{firstElement, deltaElement, lastElement}) ||  numberOfElements >= 0 && Math.floor(numberOfElements) == numberOfElements;
        // Clamps a negative count to 0 before the int cast; a NaN count from infinite inputs also
        // ends as length 0, since Math.max returns NaN and casting NaN to int gives 0.
        double sequence[] = new double[(int)Math.max(numberOfElements, 0)];
        double segstep = 0;
        for (int i = 0; i < sequence.length; i++) {
            // Each element is first plus i times the step rather than a running sum, so rounding
            // errors do not accumulate along the sequence.
            sequence[i] = segpos + segstep * deltaElement;
            segstep++;
        }


        if (lastFit) // if we can hit the last segment, overwrite the last segment position with the last element. This avoids rounding problems.
            sequence[sequence.length-1] = lastElement;

        // The sequence is returned as a single row.
        return new FloatArray(sequence, 1);
    }
}
