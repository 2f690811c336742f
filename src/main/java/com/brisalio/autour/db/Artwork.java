package com.brisalio.autour.db;

/**
 * An artwork (type "artworkv2"), read through Jackson by id. Only the common fields are read.
 */
public class Artwork extends VersionedModel {
}
