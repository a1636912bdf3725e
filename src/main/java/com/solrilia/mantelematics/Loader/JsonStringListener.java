/*
 * The listener that GetString needs; onJsonStringComplete receives the reply's Valor text.
 */
package com.solrilia.mantelematics.Loader;

public interface JsonStringListener extends JsonBaseListener{

    String onJsonStringComplete(String Resultado);
}
