/*
 * Declares an empty package-private class with no fields or methods.
 */
package tk.beldavio.ical.views;

/**
 * Suppresses tool warnings about this class having no members.
 */
@SuppressWarnings("EmptyClass")
class EmptyStub {
}
