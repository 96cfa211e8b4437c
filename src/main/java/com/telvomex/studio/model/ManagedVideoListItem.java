/*
 * Lets the managed-videos list hold different kinds of item, each reporting its kind as an ordinal
 * of Type.
 */
package com.telvomex.studio.model;

public interface ManagedVideoListItem {

    enum Type {
        VIDEO, PROCESSING, UPLOAD, COMPRESSING, CACHING;

        /**
         * Caches values() once, since every call to values() allocates a new array.
         */
        private static final Type[] values = Type.values();

        /**
         * Returns null for an out-of-range index instead of throwing; with five constants,
         * fromOrdinal(5) and fromOrdinal(-1) both give null.
         */
        public static Type fromOrdinal(int index){
            if(index < 0 || index >= values.length) return null;
            return values[index];
        }
    };

    int getTypeIndex();
}
