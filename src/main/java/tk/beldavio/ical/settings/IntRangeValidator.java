/*
 * Accepts dialog input only if it parses as a whole number within the configured range.
 */
package tk.beldavio.ical.settings;

import tk.beldavio.ical.tools.DialogFactory;

class IntRangeValidator implements DialogFactory.InputValidator {
    final SettingsFragment owner;
    final int              max;
    final int              min;

    IntRangeValidator(final SettingsFragment owner, final int min, final int max) {
        this.owner = owner;
        this.min = min;
        this.max = max;
    }

    public boolean isValid(final String charSequence) {
        final int number;
        try {
            number = Integer.parseInt(charSequence);
        } catch (final NumberFormatException e) {
            return false;
        }

        // Both bounds are inclusive: with min 1 and max 60, "60" passes, "61" fails, and "abc" or
        // null fail at parsing.
        return (number >= min) && (number <= max);
    }
}
