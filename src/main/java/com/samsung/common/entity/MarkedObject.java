/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.samsung.common.entity;

public class MarkedObject {
}
