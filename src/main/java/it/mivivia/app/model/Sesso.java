/*
 * Enum with exactly two constants, M and F, and no fields or methods.
 */
package it.mivivia.app.model;

public enum Sesso {
    M, F
}
