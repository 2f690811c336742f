package com.brisalio.autour.db;

/**
 * An artist (type "artistv2"), read through Jackson by id. Only the common fields are read.
 */
public class Artist extends VersionedModel {
}
