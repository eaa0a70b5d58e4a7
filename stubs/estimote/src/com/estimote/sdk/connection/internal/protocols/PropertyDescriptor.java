package com.estimote.sdk.connection.internal.protocols;

/**
 * Stand-in for the Estimote SDK's PropertyDescriptor: names a setting of type T. The handlers
 * here receive it and read nothing from it.
 */
public class PropertyDescriptor<T> {
}
