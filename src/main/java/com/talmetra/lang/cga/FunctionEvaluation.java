/*
 * Base class for the state of one CGA evaluation: fields u, v, elevation offset, height range and
 * an attribute object. Subclasses supply the typed attribute setters and getters and the
 * handle-based peeks. The color, delta and channel accessors return 0 unless overridden. Static
 * helpers serve array operations: dimension checks, collecting true indices, growing row-major
 * arrays until an index fits, turning raw double indices into valid ints and replacing null
 * strings. getLock and setupEnv tie every instance to CGAFunctionBuiltins.
 */
package com.talmetra.lang.cga;

import com.esri.gc.Array;
import com.esri.gc.BoolArray;
import com.esri.gc.FloatArray;
import com.esri.gc.StringArray;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.Arrays;
import java.util.Locale;

import org.corebounce.util.ArrayUtilities;

/**
 * The current state of the CGA evaluation.
 * <p>
 * Attribute values are set and queried through the abstract accessors of this class.
 */
public abstract class FunctionEvaluation {

    public static final int BOOLI  = 0;
    public static final int FLOATI = 1;
    public static final int STRI   = 2;

    public float            u;
    public float            v;
    public double           elevationOffset;
    public double           minHeight      = 0d;
    public double           maxHeight      = 0d;
    protected IAttributeObject obj;

    public abstract void setBool(String key, boolean value);
    public abstract void setFloat(String key, double value);
    public abstract void setStr(String key, String value);
    public abstract boolean getBoolObjectAttr(String key, boolean mandatory);
    public abstract double getFloatObjectAttr(String key, boolean mandatory);
    public abstract String getStrObjectAttr(String key, boolean mandatory);

    /**
     * Obtains boolean array values.
     */
    public abstract boolean[] getBoolArrayObjectAttr(final String key, final boolean mandatory);

    /**
     * Obtains double array values.
     */
    public abstract double[] getFloatArrayObjectAttr(final String key, final boolean mandatory);

    /**
     * Obtains string array values.
     */
    public abstract String[] getStrArrayObjectAttr(final String key, final boolean mandatory);

    /**
     * A handle is a double obtained once for a pattern and then passed to the peek method of the
     * matching type.
     */
    public abstract double getHandle(final String pattern);
    public abstract boolean peekBool(double handle);
    public abstract double peekFloat(double handle);
    public abstract String peekStr(double handle);

    /**
     * Color channels. toString and toLocalizedString both give the lower-case name using
     * Locale.ENGLISH, so RED becomes red whatever the default locale.
     */
    public static enum Channel {
        RED, GREEN, BLUE, ALPHA, HUE, SATURATION, BRIGHTNESS;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ENGLISH);
        }

        public String toLocalizedString() {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * @return color blue component of the current scope
     */
    public double blue() {
        return 0;
    }

    /**
     * @return color green component of the current scope
     */
    public double green() {
        return 0;
    }

    /**
     * @return color red component of the current scope
     */
    public double red() {
        return 0;
    }

    /**
     * @return delta value
     */
    public double delta() {
        return 0;
    }

    public double alpha() {
        return 0;
    }

    public double hue() {
        return 0;
    }

    public double saturation() {
        return 0;
    }

    public double brightness() {
        return 0;
    }

    /**
     * Lowercases with the default locale, then matches t, true, 1 and 1.0, so TRUE gives true
     * while yes and 1.00 give false. A null value throws NullPointerException.
     */
    public static boolean isTrue(final String value) {
        final String val = value.toLowerCase();
        return "t".equals(val) || "true".equals(val) || "1".equals(val) || "1.0".equals(val);
    }

    /**
     * Compares both dimensions. A 2x3 array against a 3x2 array throws with the message Array
     * dimensions do not match: (2x3) vs. (3x2); equal shapes return silently.
     */
    public static void checkArrayDimensions(final Array<?> lhs, final Array<?> rhs) {
        final int l = lhs.getDim(0), r = rhs.getDim(0);
        final int dl = lhs.getDim(1), dr = rhs.getDim(1);
        if (l == r && dl == dr)
            return;
        throw new UnsupportedOperationException("Array dimensions do not match: (" + //
                l + 'x' + dl + ") vs. " + //
                "(" + r + 'x' + dr + ')');
    }

    /**
     * Counts the true flags first so the result is sized exactly and the loop stops after the last
     * true flag. Example: flags false, true, true, false give the one-row array 1, 2. No true
     * flags give the shared FloatArray.EMPTY_ARRAY.
     */
    public static FloatArray findAll(final BoolArray bs) {
        final boolean[] flags = bs.getValues();
        final int c = ArrayUtilities.countTrue(flags);
        if (c == 0)
            return FloatArray.EMPTY_ARRAY;
        else {
            final double[] indexes = new double[c];
            for (int i = 0, l = 0; l < c; i++)
                if (flags[i])
                    indexes[l++] = i;
            return new FloatArray(indexes, 1);
        }
    }

    /**
     * Returns a copy of the array, grown so that the given indices are valid.
     */
    public static FloatArray getResizedArray(final FloatArray values, final int iDim0, final int iDim1) {
        // Values are stored row by row, dim0 rows of dim1 values each. The new shape is the old
        // one widened to hold row iDim0 and column iDim1, and it never shrinks.
        final int dm0 = values.getDim(0), dm1 = values.getDim(1);
        final int dn0 = Math.max(dm0, iDim0 + 1), dn1 = Math.max(dm1, iDim1 + 1);
        final double[] array = values.getValues();
        // An unchanged shape still returns a copy, so callers can modify the result without
        // touching values.
        if (dm0 == dn0 && dm1 == dn1)
            return new FloatArray(array.clone(), dn0);
        else {
            final double[] data = new double[dn0 * dn1];
            // Copies each old row of dm1 values to its new row start, stepping dm1 in the source
            // and dn1 in the target, while new cells keep 0. Example: the 2x2 array a,b,c,d grown
            // to column 3 gives a,b,0,0,c,d,0,0.
            for (int dim0 = 0, i = 0, j = 0; dim0 < dm0; dim0++, i += dm1, j += dn1)
                System.arraycopy(array, i, data, j, dm1);
            return new FloatArray(data, dn0);
        }
    }

    /**
     * A single row grows along its columns; otherwise the flat index is split into row index / dim
     * and column index % dim. Example: a 3x2 array with index 7 gives row 3, column 1, so it grows
     * to 4x2. A zero second dimension with more than one row makes the division throw
     * ArithmeticException.
     */
    public static FloatArray getResizedArray(final FloatArray values, final int index) {
        if (values.getDim(0) == 1)
            return getResizedArray(values, 0, index);
        else {
            final int dim = values.getDim(1);
            return getResizedArray(values, index / dim, index % dim);
        }
    }

    /**
     * Returns a copy of the array, grown so that the given indices are valid.
     */
    public static BoolArray getResizedArray(final BoolArray values, final int iDim0, final int iDim1) {
        final int dm0 = values.getDim(0), dm1 = values.getDim(1);
        final int dn0 = Math.max(dm0, iDim0 + 1), dn1 = Math.max(dm1, iDim1 + 1);
        final boolean[] array = values.getValues();
        if (dm0 == dn0 && dm1 == dn1)
            return new BoolArray(array.clone(), dn0);
        else {
            // New cells stay false.
            final boolean[] data = new boolean[dn0 * dn1];
            for (int dim0 = 0, i = 0, j = 0; dim0 < dm0; dim0++, i += dm1, j += dn1)
                System.arraycopy(array, i, data, j, dm1);
            return new BoolArray(data, dn0);
        }
    }

    /**
     * Uses the same index mapping as the FloatArray version.
     */
    public static BoolArray getResizedArray(final BoolArray values, final int index) {
        if (values.getDim(0) == 1)
            return getResizedArray(values, 0, index);
        else {
            final int dim = values.getDim(1);
            return getResizedArray(values, index / dim, index % dim);
        }
    }

    /**
     * Returns a copy of the array, grown so that the given indices are valid. New cells hold empty strings.
     */
    public static StringArray getResizedArray(final StringArray values, final int iDim0, final int iDim1) {
        final int dm0 = values.getDim(0), dm1 = values.getDim(1);
        final int dn0 = Math.max(dm0, iDim0 + 1), dn1 = Math.max(dm1, iDim1 + 1);
        final String[] array = values.getValues();
        if (dm0 == dn0 && dm1 == dn1)
            return new StringArray(array.clone(), dn0);
        else {
            final String[] data = new String[dn0 * dn1];
            // Filled first so that cells outside the copied rows hold empty strings instead of
            // null.
            Arrays.fill(data, StringArray.EMPTY_STRING);
            for (int dim0 = 0, i = 0, j = 0; dim0 < dm0; dim0++, i += dm1, j += dn1)
                System.arraycopy(array, i, data, j, dm1);
            return new StringArray(data, dn0);
        }
    }

    /**
     * Uses the same index mapping as the FloatArray version.
     */
    public static StringArray getResizedArray(final StringArray values, final int index) {
        if (values.getDim(0) == 1)
            return getResizedArray(values, 0, index);
        else {
            final int dim = values.getDim(1);
            return getResizedArray(values, index / dim, index % dim);
        }
    }

    /**
     * Rounds with Math.rint, so ties go to the even value: 2.5 gives 2 and 3.5 gives 4. -0.4
     * rounds to -0.0, which is not below 0, so it gives 0. NaN, infinities and values rounding
     * below 0 give null, and values past the int range are narrowed to Integer.MAX_VALUE by the
     * cast.
     */
    public static Integer getValidIndex(final double rawIndex) {
        if (Double.isNaN(rawIndex) || Double.isInfinite(rawIndex))
            return null;
        else {
            final double index = Math.rint(rawIndex);
            return index < 0 ? null : (int) index;
        }
    }

    /**
     * The found flag separates an empty or all-invalid input, which gives null, from a real
     * maximum of 0. Example: -1, 2.6 and NaN give 3.
     */
    public static Integer getValidMaxIndex(final double[] indexes) {
        Integer max = 0;
        boolean found = false;
        for (final double rawIndex : indexes) {
            final Integer index = getValidIndex(rawIndex);
            if (index != null) {
                found = true;
                if (index > max)
                    max = index;
            }
        }
        return found ? max : null;
    }

    /**
     * Returns the input itself when it holds no null. Otherwise it returns a copy in which every
     * null, from the first one on, is replaced by the empty string, and the input stays unchanged.
     */
    public static String[] replaceNullWithEmptyString(final String[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == null) {
                final String[] copy = Arrays.copyOf(array, array.length);
                copy[i] = StringArray.EMPTY_STRING;
                for (i++; i < copy.length; i++)
                    if (copy[i] == null) {
                        copy[i] = StringArray.EMPTY_STRING;
                    }
                return copy;
            }
        }
        return array;
    }

    /**
     * @return the lock
     */
    public final Object getLock() {
        // The CGAFunctionBuiltins class object is returned, so every instance of every subclass
        // shares one lock.
        return CGAFunctionBuiltins.class;
    }

    public void setupEnv() {
        // Delegates to the static CGAFunctionBuiltins._$setupEnv; nothing of this instance is
        // passed along.
        CGAFunctionBuiltins._$setupEnv();
    }

    public void setElevationOffset(final double offset) {
        this.elevationOffset = offset;
    }
}
