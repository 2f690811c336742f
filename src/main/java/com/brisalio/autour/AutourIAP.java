package com.brisalio.autour;

import com.brisalio.network.DownloadSet;

/**
 * The loader's side of in-app purchases: content parcels. LoaderMediator creates it with itself as
 * the data source, which hands out the download set of the files that carry a purchased parcel tag.
 */
public class AutourIAP
{
	public interface DataSource
	{
		DownloadSet getDownloadSetForIAPTag(String tag);
	}

	private final DataSource dataSource;

	public AutourIAP(DataSource dataSource)
	{
		this.dataSource = dataSource;
	}
}
