/*
 * An empty class with no fields, methods or supertype beyond Object.
 */
package it.mivivia.app.util;

public class MiviviaException {

}
