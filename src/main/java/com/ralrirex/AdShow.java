/*
 * Two no-argument hooks, one for a reward display and one for an insert display.
 */
package com.ralrirex;

public interface AdShow {
    void showReward();
    void showInsert();
}
