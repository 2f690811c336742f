package com.brisalio.autour;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A keyword index: its sorted words are the nodes, and each node lists the ids of the items whose
 * text holds that word. It is written to and read from a file.
 */
public class FullTextSearch {
	private final String[] words;
	private final long[][] ids;

	public FullTextSearch(SortedMap<String, ? extends Collection<Long>> index) {
		words = new String[index.size()];
		ids = new long[index.size()][];
		int i = 0;
		for (Map.Entry<String, ? extends Collection<Long>> entry : index.entrySet()) {
			words[i] = entry.getKey();
			ids[i] = new long[entry.getValue().size()];
			int j = 0;
			for (long id : entry.getValue())
				ids[i][j++] = id;
			i++;
		}
	}

	private FullTextSearch(String[] words, long[][] ids) {
		this.words = words;
		this.ids = ids;
	}

	public static FullTextSearch read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			int count = in.readInt();
			String[] words = new String[count];
			long[][] ids = new long[count][];
			for (int i = 0; i < count; i++) {
				words[i] = in.readUTF();
				ids[i] = new long[in.readInt()];
				for (int j = 0; j < ids[i].length; j++)
					ids[i][j] = in.readLong();
			}
			return new FullTextSearch(words, ids);
		} finally {
			in.close();
		}
	}

	public void write(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeInt(words.length);
			for (int i = 0; i < words.length; i++) {
				out.writeUTF(words[i]);
				out.writeInt(ids[i].length);
				for (long id : ids[i])
					out.writeLong(id);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Replaces nodes with the nodes of the words equal to keyword (exact) or starting with it.
	 */
	public void getNodesForKeyword(List<Integer> nodes, String keyword, boolean exact) throws IOException {
		nodes.clear();
		int i = Arrays.binarySearch(words, keyword);
		if (i < 0)
			i = -i - 1;
		for (; i < words.length && words[i].startsWith(keyword); i++) {
			if (exact && !words[i].equals(keyword))
				break;
			nodes.add(i);
		}
	}

	/** Replaces results with the ids of the items under node. */
	public void getResultsForNode(List<Long> results, int node) {
		results.clear();
		for (long id : ids[node])
			results.add(id);
	}
}
