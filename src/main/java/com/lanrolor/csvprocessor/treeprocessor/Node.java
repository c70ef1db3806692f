/*
 * Wraps one model object in the tree built from parsed rows and decides where each row goes.
 * addNode reads the row type from column 0, lets each matching annotated field of the model build
 * a value from the row, and passes the row to the parent when no field matches. New objects come
 * from their no-argument constructor, are filled from MapParent and MapColumn fields, and are
 * attached as a list, set or map entry or as a plain field value.
 */
package com.lanrolor.csvprocessor.treeprocessor;

import com.univocity.parsers.common.record.Record;
import com.lanrolor.csvprocessor.reflection.ClassDescriptor;
import com.lanrolor.csvprocessor.reflection.FieldMapping;
import com.lanrolor.logging.FLog;
import com.lanrolor.utils.EnumUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Node {
	private static String TAG = "Node";
    private Node parent;
    private Object model;
    private TreeContext context;
    /**
     * This node's counter for the Mappable hook; it advances both for its own model and for each
     * object created under it, so they share one sequence.
     */
    private int index =0;


	public Node(Node parent, Object model, TreeContext context){
		this.parent = parent;
		this.model = model;
		this.context=context;
	}
	public Node(Object model, TreeContext context){
		this(null, model, context);
	}
	private void mapRecord(Object model, Record parsedRecord){
		if(model instanceof Mappable){
			((Mappable)model).mapRecord(parsedRecord, index++);
		}
	}

	/**
	 * Every matching field is processed, but only the first result is returned. tryCreateSubNode
	 * always returns a node, so null here means no field matched. An unmatched row climbs through
	 * the ancestors, each calling its Mappable hook, and only the root can return null.
	 */
	public Node addNode(Record parsedRecord){
		mapRecord(this.model, parsedRecord);
		String type = parsedRecord.getString(0);
		NodeType nodeType = NodeType.tryValueOf(type);
		// An unknown type is logged, and the row stays at this node instead of climbing.
		if(nodeType == null){
			FLog.w(TAG, "Type '" + type + "' is not supported.");
			return this;
		}
		FieldMapping[] fields = this.context.reflectionFactory.getMappings(model.getClass());
		Node subNode = null;
		for(FieldMapping field : fields){
			if(field.hasNodeType(nodeType) && field.applyFilters(parsedRecord)){
				Node temp = tryCreateSubNode(field, nodeType, parsedRecord);
				if(temp != null && subNode == null){
					subNode = temp;
				}
			}
		}
		if(subNode != null){
			return subNode;
		}
		if(this.parent != null){
			subNode = this.parent.addNode(parsedRecord);
			if(subNode!= null){
				return subNode;
			}
		}
		return null;
	}

	private Node tryCreateSubNode(FieldMapping field,NodeType typeNode, Record parsedRecord){
		Object subModel=null;
		try{
			// A boolean field is set to true merely because such a row appears.
			if(field.classDesc.isBoolean){
				subModel = true;
			}
			else if(field.actualClassDesc.isPrimitive){
				subModel = getRecordValue(field.actualClassDesc, parsedRecord, field.valueColumn, field);
			}else if(!field.classDesc.isMap){
				subModel = field.actualClassDesc.constructor.newInstance();
				mapFields(subModel, parsedRecord);
				// Also adds the new object to each recursive field of an ancestor that accepts
				// this row type, beginning at the parent.
				for(Node curNode = this, parentNode = curNode.parent; parentNode != null; curNode = parentNode, parentNode = parentNode.parent){
					Object parentModel = parentNode.model;
					FieldMapping[] parentFields = this.context.reflectionFactory.getMappings(parentModel.getClass());
					for(FieldMapping parentField : parentFields){
						if(parentField.hasNodeType(typeNode) && parentField.isRecursive){
							mapModel(parentField, parentModel, subModel, parsedRecord);
						}
					}

				}
			}
			Object model = mapModel(field, this.model, subModel, parsedRecord);
			// Scalar fields and maps of scalar values keep this node current; any other field
			// moves down into a child that wraps the value returned by mapModel, which for a map
			// is the newly built map value.
			if(((field.classDesc.isMap && field.valueClassDesc.isPrimitive) || field.classDesc.isPrimitive)){
				return this;
			}
			return new Node(this, model, this.context);
		}catch(Exception e){
			FLog.e(TAG, "Error while creating subnode: " + parsedRecord);
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Containers are created on first use and stored through setValue: an EnumMap for enum keys,
	 * otherwise a HashMap, an ArrayList or a HashSet. A map key comes from keyColumn, and its
	 * value comes from valueColumn or from a newly built object.
	 */
	private Object mapModel(FieldMapping field, Object model, Object value, Record parsedRecord) throws InvocationTargetException, InstantiationException{
		try {
			if (field.classDesc.isMap){
				Map map = (Map)field.getValue(model);
				if(map == null){
					if(field.actualClassDesc.isEnum){
						map = new EnumMap(field.actualClassDesc.type);
					}else{
						map = new HashMap();
					}
					field.setValue(model, map);
				}
				Object key = getRecordValue(field.actualClassDesc, parsedRecord, field.keyColumn, field);
				Object mapValue;
				if(field.valueClassDesc.isPrimitive){
					mapValue = getRecordValue(field.valueClassDesc, parsedRecord, field.valueColumn, field);
				}else{
					mapValue = field.valueClassDesc.constructor.newInstance();
					mapFields(mapValue, parsedRecord);
					value = mapValue;
				}
				map.put(key, mapValue);

			}else if(field.classDesc.isList){
				List list = (List)field.getValue(model);
				if(list == null){
					list = new ArrayList();
					field.setValue(model, list);
				}
				list.add(value);
			}else if(field.classDesc.isSet){
				Set set = (Set)field.getValue(model);
				if(set == null){
					set = new HashSet();
					field.setValue(model, set);
				}
				set.add(value);
			}else{
				field.setValue(model,value);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * MapParent fields receive this node's model, which is the object the new one is attached to.
	 */
	private void mapFields(Object model, Record parsedRecord){
		FieldMapping[] fields = this.context.reflectionFactory.getMappings(model.getClass());
		for(FieldMapping field : fields){
			if(field.isMapParent){
				tryMapParent(field, model);
			}else if(field.column != -1){
				tryMapColumn(field, model, parsedRecord);
			}
		}
		mapRecord(model, parsedRecord);
	}
	private void tryMapParent(FieldMapping field, Object value){
		tryMapValue(field, value, this.model);
	}

	private static Object getRecordValue(ClassDescriptor classDesc,Record parsedRecord, int column, FieldMapping field){
		Object value = null;
		Class type = classDesc.type;
		// Branch order matters, because each test asks whether the type can hold the class: a
		// Number field matches the Integer branch first. Any unmatched type gives null.
		if(type.isAssignableFrom(String.class)){
			value = parsedRecord.getString(column);
		}else if(type.isAssignableFrom(boolean.class)){
			value = parsedRecord.getBoolean(column, field.trueString, field.falseString);
		}else if(type.isAssignableFrom(Integer.class)){
			value = parsedRecord.getInt(column);
		}else if(classDesc.isEnum){
			value = EnumUtils.tryValueOf(type, parsedRecord.getString(column));
		}else if(type.isAssignableFrom(Long.class)){
			value = parsedRecord.getLong(column);
		}else if(type.isAssignableFrom(Float.class)){
			value = parsedRecord.getFloat(column);
		}else if(type.isAssignableFrom(Double.class)){
			value = parsedRecord.getDouble(column);
		}else if(type.isAssignableFrom(Date.class)){
			value = parsedRecord.getDate(column);
		}else if(type.isAssignableFrom(Character.class)){
			value = parsedRecord.getChar(column);
		}else if(type.isAssignableFrom(Short.class)){
			value = parsedRecord.getShort(column);
		}else if(type.isAssignableFrom(Byte.class)){
			value = parsedRecord.getByte(column);
		}
		return value;
	}

	private static void tryMapColumn(FieldMapping field, Object model,Record parsedRecord){
		Object value = getRecordValue(field.classDesc, parsedRecord, field.column, field);
		tryMapValue(field, model, value);
	}

	/**
	 * Failures are printed and swallowed, so the field keeps its old value and the other fields
	 * are still mapped.
	 */
	private static void tryMapValue(FieldMapping field,Object model, Object value){
		try {
			field.setValue(model, value);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

}
