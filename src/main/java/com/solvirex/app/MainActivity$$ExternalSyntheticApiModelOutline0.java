/*
 * Declares an empty final class with no fields or methods, so it holds no state and runs nothing.
 */
package com.solvirex.app;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
