/*
 * Declares no fields or methods, so an instance carries no data.
 */
package it.mivivia.app.model;

public class SendTokenGCMRequest {
}
