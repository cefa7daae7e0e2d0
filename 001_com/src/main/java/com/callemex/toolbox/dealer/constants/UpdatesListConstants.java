/*
 * String constants grouped into nested final classes for campaign types, priority labels and the
 * update-type filter. The values contain spaces and must match the text they are compared with
 * exactly.
 */
package com.callemex.toolbox.dealer.constants;

public interface UpdatesListConstants {
    final class CampaignTypes {
        public static final String IVC_FULL_SW_UPDATE = "IVC FULL SW UPDATE";
        public static final String IVI_FULL_SW_UPDATE = "IVI FULL SW UPDATE";
        public static final String FULL_MAP_UPDATE = "FULL MAP UPDATE";
        public static final String ASSETS_FULL_SW_UPDATE = "ASSETS FULL SW UPDATE";

        /**
         * Each nested class throws from its private constructor, so none of them can be
         * instantiated, even through reflection.
         */
        private CampaignTypes() {
            throw new IllegalAccessError("CampaignTypes is a constant class");
        }
    }

    final class PriorityTypes {
        public static final String LAST = "LAST";
        public static final String LAST_BUT_ONE = "LAST BUT ONE";

        private PriorityTypes() {
            throw new IllegalAccessError("PriorityTypes is a constant class");
        }
    }

    final class UpdateTypes {
        public static final String ALL = "ALL";

        private UpdateTypes() {
            throw new IllegalAccessError("UpdateTypes is a constant class");
        }
    }
}
