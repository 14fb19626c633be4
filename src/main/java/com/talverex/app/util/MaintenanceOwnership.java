package com.talverex.app.util;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/** Cross-feature precedence for journals from different owning modules. Model-only: resolves
 *  {@code domain -> Owner} with a pure switch and never inspects feature state. No Android
 *  imports. */
public final class MaintenanceOwnership {
    private MaintenanceOwnership() {
    }

    public enum Owner {
        PLUGINS, MAINTENANCE, NONE
    }

    public static final class Record {
        private final String domain;
        private final String operation;

        public Record(String domain, String operation) {
            // Null is stored as "", so equals, hashCode and key never see null. An empty domain
            // maps to Owner.NONE.
            this.domain = domain == null ? "" : domain;
            this.operation = operation == null ? "" : operation;
        }

        public String domain() {
            return domain;
        }

        public String operation() {
            return operation;
        }

        /** Key used to match a record against the caller's key set. */
        public String key() {
            return domain;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Record) {
                Record other = (Record) o;
                return Objects.equals(domain, other.domain) && Objects.equals(operation, other.operation);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(domain, operation);
        }

        @Override
        public String toString() {
            return "Record[domain=" + domain + ", operation=" + operation + "]";
        }
    }

    /** The owning module for each known domain; unknown or null domains have no owner. */
    public static Owner owner(String domain) {
        if (domain == null) {
            return Owner.NONE;
        }
        // A switch on a null String throws NullPointerException, so the null check above is
        // required. Case labels must be compile-time constants, which PLUGIN_DOMAIN is.
        return switch (domain) {
            case MaintenanceExitPolicy.PLUGIN_DOMAIN -> Owner.PLUGINS;
            case "host-data", "managed-runtime", "environment-rebuild" -> Owner.MAINTENANCE;
            default -> Owner.NONE;
        };
    }

    /**
     * False for an empty or null collection. Otherwise blocks when either set is missing, or when
     * any record is null, has its key in {@code unresolvedKeys}, or belongs to no owner in
     * {@code handledOwners}.
     */
    public static boolean blocksEntry(Collection<Record> records, Set<String> unresolvedKeys,
            Set<Owner> handledOwners) {
        if (records == null || records.isEmpty()) {
            return false;
        }
        // A missing set blocks entry rather than allowing it, but only when there are records to
        // check.
        if (unresolvedKeys == null || handledOwners == null) {
            return true;
        }
        for (Record record : records) {
            // The first blocking record ends the scan. A null record always blocks.
            if (record == null || unresolvedKeys.contains(record.key())) {
                return true;
            }
            Owner owner = owner(record.domain());
            // A domain with no owner always blocks, whatever handledOwners contains.
            if (owner == Owner.NONE || !handledOwners.contains(owner)) {
                return true;
            }
        }
        return false;
    }
}
