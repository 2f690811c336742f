package com.brisalio.autour;

import com.brisalio.autour.db.FileVersion;

import java.util.Locale;

/**
 * Addresses of the content server's files.
 */
public class Hosts
{
    /** The bytes of one version of a file: {server}/api/3.0/blob/{id}/{version_id}. */
    public static String address_for_blob(long uid, long version_id)
    {
        return String.format(Locale.US, "%s/api/3.0/blob/%d/%d", Autour.getConfig().getServerAddress(), uid, version_id);
    }

    /** The model JSON of one version of an item: {server}/api/3.0/version/{id}/{version_id}.json. */
    public static String address_for_version(long uid, long version_id)
    {
        return String.format(Locale.US, "%s/api/3.0/version/%d/%d.json", Autour.getConfig().getServerAddress(), uid, version_id);
    }

    /** A video file is streamed from its blob address; the server answers Range requests. */
    public static String address_for_video_stream(FileVersion file)
    {
        return address_for_blob(file.uid, file.version_id);
    }
}
