package com.brisalio.autour.db;

/**
 * A group of stops (type "stop_group"), read through Jackson. Only the common fields are read.
 */
public class StopGroup extends VersionedModel {
}
