/*
 * Groups update-list strings: the update type "MAP" and two campaign names written with spaces,
 * unlike the underscore UpdateType values.
 */
package com.callemex.toolbox.customer.constants;

public interface UpdatesListConstants {
    /**
     * Nested classes declared in an interface are implicitly public and static.
     */
    final class UpdateTypes {

        private UpdateTypes() {
            throw new IllegalAccessError("UpdateTypes is a constant class");
        }

        public static final String ALL = "MAP";
    }


    final class CampaignTypes {
        private CampaignTypes() {
            throw new IllegalAccessError("CampaignTypes is a constant class");
        }

        public static final String FULL_MAP_UPDATE = "FULL MAP UPDATE";
        public static final String PARTIAL_MAP_UPDATE = "PARTIAL MAP UPDATE";
    }
}
