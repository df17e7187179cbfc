/*
 * A package-private class with no fields or methods, so its instances carry no state.
 */
package de.ralrenor.sardine.impl;

class EmptyHolder {
}
