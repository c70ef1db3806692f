/*
 * Holds the state of one parse: the mapping cache that nodes use, plus the root and current nodes.
 */
package com.lanrolor.csvprocessor.treeprocessor;

import com.lanrolor.csvprocessor.reflection.FieldMappingFactory;

public class TreeContext<T> {
    public FieldMappingFactory reflectionFactory;
	public Node root;
	public Node current;
	
	public TreeContext(){
		 this.reflectionFactory = new FieldMappingFactory();
	}
}
