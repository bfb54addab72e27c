/*
 * Stores a partial one-to-one mapping between non-negative integers in two parallel arrays, one
 * indexed by source and one by target, so a lookup in either direction is a single array read.
 * Both arrays grow together whenever a larger key is added, and -1 marks an unmapped slot. A
 * lazily created shared object implements the identity mapping on all integers, and
 * checkIdentityMapping chooses between it and a filled table.
 */
package beldetia.clustering.jklustor.util;

import beldetia.marvin.modelling.util.ArrayUtils;

import java.util.Arrays;

/**
 * Integer permutation store. This class could store the universal identity mapping
 * which maps identically any integer values to an integer value.
 * 
 * @see IntPermutation
 */
public class IntPermutationImpl implements IntPermutation {

    /**
     * Source-to-target and target-to-source tables; the two always have the same length, and -1 in
     * a slot means that key has no mapping on that side.
     */
    private int from2to[] = null;
    private int to2from[] = null;

    /**
     * Sizes both tables to maxKeyValue + 1 so keys 0..maxKeyValue fit without growing; e.g. 10
     * gives length 11.
     */
    public IntPermutationImpl(int maxKeyValue) {
        from2to = new int[maxKeyValue + 1];
        to2from = new int[maxKeyValue + 1];
        Arrays.fill(from2to, -1);
        Arrays.fill(to2from, -1);
    }

    /**
     * The tables are sized before the length check, and pairs are added in order, so a repeated
     * source or target throws IndexOutOfBoundsException from add.
     */
    public IntPermutationImpl(int[] fromValues, int[] toValues) {
        this(Math.max(ArrayUtils.max(fromValues), ArrayUtils.max(toValues)));
        if (fromValues.length != toValues.length) {
            throw new UnsupportedOperationException();
        }

        for (int i = 0; i < fromValues.length; i++) {
            add(fromValues[i], toValues[i]);
        }
    }

    public IntPermutationImpl() {
        this(10);
    }

    /**
     * Copies arr into a longer array and fills the new tail with -1, so newly addressable keys
     * read as unmapped rather than as mapped to 0.
     */
    private int[] realloc(int arr[], int length) {
        int ret[] = new int[length];
        System.arraycopy(arr, 0, ret, 0, arr.length);
        for (int i = arr.length; i < ret.length; i++) {
            ret[i] = -1;
        }
        return ret;
    }

    /**
     * Grows both tables to exactly value + 1 only when value does not fit; e.g. with length 11,
     * add(15, 3) makes both length 16.
     */
    private void ensureKeyValue(int value) {
        if (from2to.length <= value) {
            from2to = realloc(from2to, value + 1);
            to2from = realloc(to2from, value + 1);
        }
    }

    /**
     * Legal when each side is either free or already paired with the other given value, so an
     * existing identical pair also counts as legal.
     */
    public boolean canAdd(int from, int to) {
        if (getFrom(to) != -1 && getFrom(to) != from) {
            return false;
        }

        if (getTo(from) != -1 && getTo(from) != to) {
            return false;
        }
        return true;
    }

    /**
     * Adds from->to mapping.
     */
    public void add(int from, int to) {
        ensureKeyValue(Math.max(to, from));
        // Rejects the pair when either side is already taken, including when the same pair is
        // added a second time.
        if (to2from[to] == -1 && from2to[from] == -1) {
            to2from[to] = from;
            from2to[from] = to;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Keys past the end of the table were never mapped, so they report -1 instead of indexing out
     * of range.
     */
    public int getTo(int from) {
        if (from >= from2to.length) {
            return -1;
        }
        return from2to[from];
    }

    public int getFrom(int to) {
        if (to >= to2from.length) {
            return -1;
        }
        return to2from[to];
    }

    public void add(int from[], int to[]) {
        if (from.length != to.length) {
            throw new IndexOutOfBoundsException();
        }
        // Grows once up front for the largest key; pairs are then added in order, and a failing
        // pair leaves the earlier ones in place.
        ensureKeyValue(Math.max(ArrayUtils.max(from), ArrayUtils.max(to)));
        for (int i = 0; i < from.length; i++) {
            add(from[i], to[i]);
        }
    }

    public boolean canAdd(int[] from, int[] to) {
        if (from.length != to.length) {
            throw new IndexOutOfBoundsException();
        }

        for (int i = 0; i < from.length; i++) {
            if (!canAdd(from[i], to[i])) {
                return false;
            }
        }
        // After every pair passes against the stored state, the call also fails when
        // ArrayUtils.hasCommon reports true for either array.
        if (ArrayUtils.hasCommon(from) || ArrayUtils.hasCommon(to)) {
            return false;
        }
        return true;
    }
    private static IntPermutation identityMapping = null;

    /**
     * Created on the first call and then shared; add accepts only from == to and records nothing,
     * and both lookups return their argument unchanged.
     */
    public static IntPermutation getUniversalIdentityMapping() {
        if (identityMapping == null) {
            identityMapping = new IntPermutation() {

                public void add(int from, int to) {
                    if (from != to) {
                        throw new UnsupportedOperationException();
                    }
                }

                public int getTo(int from) {
                    return from;
                }

                public int getFrom(int to) {
                    return to;
                }

                public boolean canAdd(int from, int to) {
                    if (from != to) {
                        return false;
                    }
                    return true;
                }

                public void add(int[] from, int[] to) {
                    if (!Arrays.equals(from, to)) {
                        throw new UnsupportedOperationException();
                    }
                }

                public boolean canAdd(int[] from, int[] to) {
                    if (from.length != to.length) {
                        throw new UnsupportedOperationException();
                    }
                    return Arrays.equals(from, to);
                }
            };
        }
        return identityMapping;
    }
    
    /**
     * Arrays.equals needs the same length and order: {1,2},{1,2} returns the shared identity,
     * while {1,2},{2,1} builds a table mapping 1 to 2 and 2 to 1.
     */
    public static IntPermutation checkIdentityMapping(int fromValues[], int toValues[]) {
        if(Arrays.equals(fromValues, toValues)) {
            return IntPermutationImpl.getUniversalIdentityMapping();
        }
        return new IntPermutationImpl(fromValues,toValues);
    }
}
