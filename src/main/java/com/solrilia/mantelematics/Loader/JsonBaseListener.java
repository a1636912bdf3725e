/*
 * The failure callback shared by every loader listener; it receives an error message text.
 */
package com.solrilia.mantelematics.Loader;

public interface JsonBaseListener {
    void onJsonFailure(String Resultado);
}
