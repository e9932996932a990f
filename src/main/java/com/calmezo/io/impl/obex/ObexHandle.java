/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calmezo.io.impl.obex;

class ObexHandle
{
}
