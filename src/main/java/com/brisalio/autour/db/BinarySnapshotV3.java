package com.brisalio.autour.db;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a snapshot as if it were a list of
 * <code>SnapshotItem</code>s, but in binary format
 * to minimize parsing. Uses 2 methods of compaction:
 * 1. Predetermines a list of tags in the snapshot.
 * 2. Serializes objects with minimal meta information.
 *
 *	{
 *		long		configuration_id
 *		long		configuration_version_id
 *		byte		num_tags
 *		tag list {
 *			short	length
 *			bytes
 *		}
 *		byte		num_parcel_tags
 *		byte list	parcel tagids
 *		SnapshotItem list {
 *			byte	type
 *			long	uid
 *			long	version_id
 *			int		size;
 *			byte	num_tagids
 *			byte list tagids
 *			file data	// only if item is file {
 *				int		content_size
 *				short	length (0 indicates the default locale, negative is corrupt)
 *				bytes
 *				byte	mandatory
 *			}
 *		}
 *	}
 *
 */
public class BinarySnapshotV3 implements Iterable<SnapshotItem>
{
	public final long configuration_id;
	public final long configuration_version_id;
	public final String[] tags;
	public final int[] parcel_tags;
	public final int item_count;

	private final byte[] snapshot_data;
	private final int offsetItems;


	/**
	 * Reads the header in layout order; ByteBuffer is big-endian by default. Truncated data throws
	 * BufferUnderflowException.
	 */
	public BinarySnapshotV3(byte[] snapshot_data)
	{
		this.snapshot_data = snapshot_data;
		ByteBuffer buffer = ByteBuffer.wrap(snapshot_data);

		configuration_id = buffer.getLong();
		configuration_version_id = buffer.getLong();

		// extract tag table
		int num_tags = buffer.get();
		// Counts are signed bytes, so at most 127 tags fit; a byte above 127 reads as negative and
		// is rejected.
		if(num_tags < 0)
			throw new RuntimeException("corrupt snapshot");
		tags = new String[num_tags];
		for(int itag = 0; itag < num_tags; itag++)
		{
			int string_length = buffer.getShort();
			if(string_length < 0)
				throw new RuntimeException("corrupt snapshot");
			byte[] b = new byte[string_length];
			buffer.get(b);
			// Decoded with the platform default charset.
			tags[itag] = new String(b);
		}

		// extract parcel tags
		int num_parcel_tags = buffer.get();
		if(num_parcel_tags < 0)
			throw new RuntimeException("corrupt snapshot");
		parcel_tags = new int[num_parcel_tags];
		for(int itag = 0; itag < num_parcel_tags; itag++)
			parcel_tags[itag] = checkedTagIndex(buffer.get(), num_tags);

		item_count = buffer.getInt();

		// Records where the items begin, so each iterator can start there on its own.
		offsetItems = buffer.position();
	}

	/**
	 * Tag ids index into tags; anything outside 0..num_tags-1 marks the snapshot corrupt.
	 */
	private static int checkedTagIndex(int itag, int num_tags)
	{
		if(itag < 0 || itag >= num_tags)
			throw new RuntimeException("corrupt snapshot");
		return itag;
	}

	public List<String> getParcelTags()
	{
		List<String> tags = new ArrayList<String>(parcel_tags.length);
		for(int itag : parcel_tags)
			tags.add(this.tags[itag]);
		return tags;
	}

	@Override
	public Iterator<SnapshotItem> iterator()
	{
		return new ItemIterator();
	}
	
	
	public ItemIterator snapshotIterator()
	{
		return new ItemIterator();
	}
	

	/**
	 * Each iterator wraps the same array in its own buffer, so several can run at once without
	 * sharing a position.
	 */
	public class ItemIterator implements Iterator<SnapshotItem>
	{
		private ByteBuffer buffer;
		private int iitem;

		public ItemIterator()
		{
			// Calling position through Buffer avoids linking to ByteBuffer's covariant override,
			// which older Java runtimes lack.
			buffer = ByteBuffer.wrap(snapshot_data);
			((Buffer) buffer).position(offsetItems);
		}


		@Override
		public boolean hasNext()
		{
			// Ends after item_count records, not at the end of the data.
			return iitem < item_count;
		}

		@Override
		public SnapshotItem next()
		{
			SnapshotItem item = new SnapshotItem();
			loadNext(item);
			return item;
		}
		
		/**
		 * Sets every field, including defaults for non-file items, so a reused item keeps nothing
		 * from its previous record.
		 */
		public void loadNext(SnapshotItem item)
		{
			item.type = buffer.get();
			item.uid = buffer.getLong();
			item.version_id = buffer.getLong();
			item.size = buffer.getInt();
			
			int num_tags = buffer.get();
			if(num_tags < 0)
				throw new RuntimeException("corrupt snapshot");
			item.tags = new String[num_tags];
			for(int i = 0; i < num_tags; i++)
				item.tags[i] = tags[checkedTagIndex(buffer.get(), tags.length)];

			if(item.type == SnapshotItem.TYPE_FILE)
			{
				item.content_size = buffer.getInt();

				short len = buffer.getShort();
				if(len < 0)
					throw new RuntimeException("corrupt snapshot");
				// Length 0 means the default locale, stored as the empty string.
				if(len == 0)
					item.content_language = "";
				else
				{
					byte[] b = new byte[len];
					buffer.get(b);
					// Interned so repeated language codes share one instance.
					item.content_language = new String(b).intern();
				}
				item.mandatory = buffer.get();
			}
			else
			{
				item.content_size = 0;
				item.content_language = "";
				item.mandatory = 0;
			}

			iitem++;
		}

		@Override
		public void remove()
		{
			// The snapshot is read-only.
			throw new RuntimeException("Tried to remove a SnapshotItem from a binary snapshot");
		}
	}
}
