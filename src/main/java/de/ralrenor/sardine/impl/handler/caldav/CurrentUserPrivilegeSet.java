/*
 * Records which WebDAV privileges a current-user-privilege-set property grants, with one Boolean
 * flag per privilege that stays null until it is granted. The constructor indexes each Boolean
 * field by its name, with underscores turned into hyphens, so the field read_acl answers to the
 * element read-acl. parsePrivileges then sets matching fields to true by reflection. Flags are
 * only ever set, never cleared, so repeated calls add up the grants. The accessors expose the
 * flags that WritePermissionChecker reads.
 */
package de.ralrenor.sardine.impl.handler.caldav;

import de.ralrenor.sardine.impl.handler.caldav.xml.Prop;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentUserPrivilegeSet {

    /**
     * Maps a hyphenated privilege name to its field, for example write-content to write_content.
     */
    private Map<String, Field> privilegeFields = new HashMap<String, Field>();

    /* privilege flags, matched by field name against the privilege element names */
    private Boolean                                                          read;
    private Boolean                                                          write;
    private Boolean                                                          write_properties;
    private Boolean                                                          write_content;
    private Boolean                                                          unlock;
    private Boolean                                                          read_acl;
    private Boolean                                                          read_current_user_privilege_set;
    private Boolean                                                          write_acl;
    private Boolean                                                          bind;
    private Boolean                                                          unbind;
    private Boolean                                                          all;

    public CurrentUserPrivilegeSet() {
        // Only fields declared in this class are indexed. This map itself is not a Boolean, so it
        // is excluded.
        final Field[] declaredFields = CurrentUserPrivilegeSet.class.getDeclaredFields();
        for (final Field f: declaredFields) {
            f.setAccessible(true);
            if (f.getType().equals(Boolean.class)) {
                this.privilegeFields.put(f.getName().replace("_", "-"), f);
            }
        }
    }

    public void parsePrivileges(final Prop prop) {
        // A List of Maps keyed by privilege element names is expected. A null, a single value, or
        // non-map entries are skipped without error.
        final Object privileges = prop.getValue("current-user-privilege-set", "privilege");

        if ((privileges == null) || !(privileges instanceof List<?>)) {
            return;
        }

        for (final Object object: (List<?>) privileges) {
            if (!(object instanceof Map)) {
                continue;
            }

            final Map<?, ?> map = (Map<?, ?>) object;

            for (final Object key: map.keySet()) {
                // Unknown privilege names find no field and are ignored. A known one is set to
                // Boolean.TRUE through autoboxing.
                final Field privilegeField = this.privilegeFields.get(key);
                if (privilegeField != null) {
                    try {
                        privilegeField.set(this, true);
                    } catch (final Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * Null means the privilege was not listed. These accessors never return false.
     */
    public Boolean bind() {
        return this.bind;
    }

    public Boolean read() {
        return this.read;
    }

    public Boolean unbind() {
        return this.unbind;
    }

    public Boolean write() {
        return this.write;
    }

    public Boolean writeContent() {
        return this.write_content;
    }

    @Override
    public String toString() {
        return "CurrentUserPrivilegeSet{" + "read=" + this.read + ", write=" + this.write + ", write_properties=" + this.write_properties
                + ", write_content=" + this.write_content + ", unlock=" + this.unlock + ", read_acl=" + this.read_acl + ", read_current_user_privilege_set="
                + this.read_current_user_privilege_set + ", write_acl=" + this.write_acl + ", bind=" + this.bind + ", unbind=" + this.unbind + ", all=" + this.all + '}';
    }

    public Boolean all() {
        return this.all;
    }
}
