/*
 * Declares an empty final class that has no fields or methods.
 */
package com.android.dk.simple.activity;

public final class EmptyActivityHolder {
}
