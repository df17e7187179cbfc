/*
 * Declares an empty package-private class with no fields or methods.
 */
package tk.beldavio.ical.broadcasting;

class SignalHelper {
}
