package com.socdm.d.adgeneration;

/**
 * Stand-in for ADG (AdGeneration) constants (see ADG).
 */
public final class ADGConsts {
    private ADGConsts() {
    }

    public enum ADGErrorCode {
        EXCEED_LIMIT,
        NEED_CONNECTION,
    }
}
