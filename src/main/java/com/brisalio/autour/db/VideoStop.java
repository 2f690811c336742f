package com.brisalio.autour.db;

/**
 * A video stop (type "videostop"), read through Jackson. Only the common fields are read.
 */
public class VideoStop extends VersionedModel {
}
