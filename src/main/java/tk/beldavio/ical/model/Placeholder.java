/*
 * Empty package-private class with no fields or methods.
 */
package tk.beldavio.ical.model;

class Placeholder {
}
