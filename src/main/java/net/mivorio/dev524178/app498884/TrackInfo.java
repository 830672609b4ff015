/*
 * Plain mutable holder with package-private fields, filled in and then passed to TagCallback.
 */
package net.mivorio.dev524178.app498884;

/**
 * The tags read from a track's file; a tag the file lacks is null. MediaMetadataRetriever has no
 * description tag, so the readers leave description null (Audio72780 then keeps the item's own).
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;
}
