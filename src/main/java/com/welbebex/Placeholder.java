/*
 * An empty class with no fields or methods.
 */
package com.welbebex;

public class Placeholder {
}
