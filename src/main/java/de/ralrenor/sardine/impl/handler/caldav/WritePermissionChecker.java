/*
 * Decides from parsed privilege flags whether the current user may write to a calendar. canWrite
 * says yes for all, for write, or for bind, unbind and write-content together. It also says yes
 * when read was never reported, so an absent privilege set counts as writable.
 */
package de.ralrenor.sardine.impl.handler.caldav;

public class WritePermissionChecker extends CurrentUserPrivilegeSet {

    /**
     * Null counts as false.
     */
    private boolean allTrue(final Boolean... values) {
        for (final Boolean o: values) {
            if ((o == null) || !o) {
                return false;
            }
        }
        return true;
    }

    public boolean canWrite() {
        if (this.allTrue(this.all())) {
            return true;
        }

        if (this.allTrue(this.write())) {
            return true;
        }

        if (this.allTrue(this.bind(), this.unbind(), this.writeContent())) {
            return true;
        }

        if (this.read() == null) {
            return true;
        }
        return false;
    }
}
