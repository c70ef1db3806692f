/*
 * Adapts univocity row callbacks to building a tree of model objects. processStarted must run
 * first: it gets the root node from the subclass, makes it current and creates the record factory.
 * Each row then becomes a Record that is passed to the current node; the node returned becomes
 * current, and null leaves the current node unchanged.
 */
package com.lanrolor.csvprocessor.treeprocessor;

import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.processor.RowProcessor;
import com.univocity.parsers.common.record.Record;
import com.univocity.parsers.common.record.RecordFactory;

public abstract class AbstractTreeProcessor<T> implements RowProcessor {

	private TreeContext<T> treeContext;
	private RecordFactory recordFactory;

    public AbstractTreeProcessor(){
    	this.treeContext = new TreeContext<T>();
    }
    public abstract Node createRootNode(TreeContext<T> treeContext);

    @Override
    public void processStarted(ParsingContext context) {
		this.treeContext.root = this.treeContext.current = createRootNode(this.treeContext);
		recordFactory = new RecordFactory(context);
    }


    @Override
    public void rowProcessed(String[] row, ParsingContext context) {
    	Record parsedRecord = recordFactory.newRecord(row);
		Node subNode = this.treeContext.current.addNode(parsedRecord);
		if(subNode != null){
			this.treeContext.current = subNode;
		}
    }
    
    @Override
    public void processEnded(ParsingContext context) {
    	
    }

}
