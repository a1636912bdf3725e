/*
 * A single callback, onUpdate, with no arguments or return value.
 */
package com.solrilia.mantelematics.Interface;

public interface UpdateListener {
    void onUpdate();
}
