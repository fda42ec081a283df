/*
 * Contexts the parameter calls take; eContext_Standard is the only one before eContext_Last.
 */
package com.fennolor.lib.soundcoreMgr;

public enum etContext {
        eContext_Standard,
        eContext_Last,
}
