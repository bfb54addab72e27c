// Stand-in for the maker's MCS search options, made by its Builder.
package com.beldetia.search.mcs;

public class McsSearchOptions {

    final RingHandlingMode ringHandlingMode;
    final boolean connectedMode;
    final int minFragmentSize;

    private McsSearchOptions(Builder b) {
        ringHandlingMode = b.ringHandlingMode;
        connectedMode = b.connectedMode;
        minFragmentSize = b.minFragmentSize;
    }

    public static class Builder {

        private RingHandlingMode ringHandlingMode;
        private boolean connectedMode = true;
        private int minFragmentSize = 1;

        /** Null (the default) puts no constraint on rings. */
        public Builder ringHandlingMode(RingHandlingMode mode) {
            ringHandlingMode = mode;
            return this;
        }

        /** True (the default): one connected common part; false: further parts may follow. */
        public Builder connectedMode(boolean connected) {
            connectedMode = connected;
            return this;
        }

        /** The least atom count of each further part in disconnected mode. */
        public Builder minFragmentSize(int size) {
            minFragmentSize = size;
            return this;
        }

        public McsSearchOptions build() {
            return new McsSearchOptions(this);
        }
    }
}
