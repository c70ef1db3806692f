/*
 * Gives a model each raw record, numbered by its node's running counter.
 */
package com.lanrolor.csvprocessor.treeprocessor;

import com.univocity.parsers.common.record.Record;

public interface Mappable {
	public void mapRecord(Record parsedRecord, int index);
	
}
