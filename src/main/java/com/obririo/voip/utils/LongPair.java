/*
 * Holds a mutable pair of longs with value equality, so it can serve as a hash key as long as its
 * fields are not changed while stored.
 */
package com.obririo.voip.utils;

public class LongPair {
    public long first;
    public long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    public LongPair() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a plain
        // LongPair.
        if (o == null || getClass() != o.getClass()) return false;

        LongPair longPair = (LongPair) o;

        if (first != longPair.first) return false;
        if (second != longPair.second) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit value to 32 bits by XOR of its halves, as Long.hashCode does, then
        // combines the two results with 31.
        int result = (int) (first ^ (first >>> 32));
        result = 31 * result + (int) (second ^ (second >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "LongPair{" +
                "first=" + first +
                ", second=" + second +
                '}';
    }
}
