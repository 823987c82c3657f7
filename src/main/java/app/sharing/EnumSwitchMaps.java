/*
 * Builds two int tables, indexed by enum ordinal, that map chosen SharingStatus and TreeItem
 * constants to the case numbers 1 to 3, while every other constant keeps 0. The static block fills
 * them once when the class is initialised. Each store sits in its own try, so a constant missing
 * at run time leaves only its own slot at 0.
 */
package app.sharing;

import t3.resources.TreeItem;
import t3.team.api.SharingStatus;

// Ordinal lookup tables for switches over the sharing enums
class EnumSwitchMaps {
    static final int[] resourceKindOrdinals;
    static final int[] sharingStatusOrdinals = new int[SharingStatus.values().length];

    static {
        try {
            sharingStatusOrdinals[SharingStatus.NEW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            sharingStatusOrdinals[SharingStatus.DELETED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            sharingStatusOrdinals[SharingStatus.EXPIRED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        resourceKindOrdinals = new int[TreeItem.values().length];
        try {
            resourceKindOrdinals[TreeItem.MONGODB_CONNECTION.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            resourceKindOrdinals[TreeItem.SQL_CONNECTION.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            resourceKindOrdinals[TreeItem.BOOKMARK.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }

}
