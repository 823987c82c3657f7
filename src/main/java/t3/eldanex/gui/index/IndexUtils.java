/*
 * Helpers for recognizing the default _id index and clustered indexes, whether given as a tree
 * node or as an index document, plus a numeric threshold test.
 */
package t3.eldanex.gui.index;

import org.bson.Document;

import t3.eldanex.gui.indexmanager.tree.Node;

public class IndexUtils {

	public static final Long THRESHOLD = 10L;

	public static boolean exceedsThreshold(long value) {
		// The test is strictly greater: 10 does not exceed the threshold, 11 does.
		return value > THRESHOLD;
	}

	public static boolean isIdIndex(final Node indexNode) {
		if (null != indexNode) {
			return "_id_".equals(indexNode.getName()) || "Clustered".equals(indexNode.getType());
		} else {
			return false;
		}
	}

	public static boolean isIdIndexDocument(final Document indexDocument) {
		if ("_id_".equals(indexDocument.getString("name"))) {
			return true;
		} else if (indexDocument.getBoolean("clustered") != null) {
			return indexDocument.getBoolean("clustered").equals(true);
		} else {
			return false;
		}

	}

	public static boolean isClusteredDocument(final Document indexDocument) {
		if (indexDocument.getBoolean("clustered") != null) {
			return indexDocument.getBoolean("clustered").equals(true);
		} else {
			return false;
		}
	}
}
