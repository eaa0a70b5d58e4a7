/*
 * Empty class with no fields, constructors or methods of its own.
 */
package it.mivivia.app.model;

public class SundayOpening {
}
