package com.obroren.web.secsan;

import com.obroren.web.common.SwitchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parses a switch reply into its blocks: lines from "--BEGIN NAME" to "--END NAME", each holding
 * key=value lines. A block's map holds its keys and the header entries SwitchUtil.parseHeader
 * adds, among them BLOCK_ID (NAME with '_' for spaces).
 */
public class WLHtmlParser implements SecureSANConstants {

	/**
	 * One Map per block, in the order of the reply. Lines outside a block are skipped.
	 */
	public static List parse(String data) {
		List blocks = new ArrayList();
		if (data == null)
			return blocks;
		Map block = null;
		StringTokenizer st = new StringTokenizer(data, "\r\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.startsWith(BEGIN_BLOCK)) {
				block = new HashMap();
				SwitchUtil.parseHeader(block, line);
			} else if (line.startsWith(END_BLOCK)) {
				if (block != null)
					blocks.add(block);
				block = null;
			} else if (block != null) {
				int i = line.indexOf(KEY_VALUE_DELIM);
				if (i > 0)
					block.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return blocks;
	}

	/**
	 * The blocks by their block id, in the order of the reply; a later block with the same id
	 * replaces the earlier one.
	 */
	public static Map parseOrdered(String data) {
		Map blocks = new LinkedHashMap();
		for (Iterator it = parse(data).iterator(); it.hasNext();) {
			Map block = (Map)it.next();
			blocks.put(block.get(BLOCK_ID_ATTR), block);
		}
		return blocks;
	}
}
