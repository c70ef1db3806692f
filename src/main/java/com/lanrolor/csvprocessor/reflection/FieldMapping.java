/*
 * Binds one public field of a model class to its mapping annotations and reflective accessors. The
 * constructor resolves the getter and setter, the descriptor of the field type and, for lists,
 * sets and maps, of the element or key and value types, then copies settings from MapRow and
 * MapColumn. Node reads these settings to decide which rows produce values for the field, and
 * writes through setValue, which prefers the setter over direct field access.
 */
package com.lanrolor.csvprocessor.reflection;

import com.univocity.parsers.common.record.Record;
import com.lanrolor.csvprocessor.annotations.ColumnFilter;
import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

public class FieldMapping {
	public Field field;
	/**
	 * Defaults describe a field without annotations: nodeTypes holds only null, and column -1
	 * tells mapFields the field is not read from a column.
	 */
	public NodeType[] nodeTypes = {null};
	public int column= -1;
	public int keyColumn= -1;
	public int valueColumn= -1;
	public ColumnFilter[] filter = {null};
	public Method setterMethod;
	public Method getterMethod;
	public ClassDescriptor classDesc;
	/**
	 * For a list or set this is the element type, for a map the key type, otherwise the same
	 * descriptor as classDesc.
	 */
	public ClassDescriptor actualClassDesc;
	public ClassDescriptor valueClassDesc;
	public boolean isRecursive;
	public String trueString;
	public String falseString;
	public boolean isMapParent;
	public FieldMapping(Field field, ClassDescriptor parentClassDescriptor, ClassDescriptorFactory factory){
		field.setAccessible(true);
		this.getterMethod = parentClassDescriptor.getGetterMethod(field);
		if(this.getterMethod != null){
			this.getterMethod.setAccessible(true);
		}
		this.setterMethod = parentClassDescriptor.getSetterMethod(field);
		if(this.setterMethod != null){
			this.setterMethod.setAccessible(true);
		}
		this.classDesc = this.actualClassDesc = factory.getDescriptor(field.getType());
		if(this.classDesc.isList || this.classDesc.isSet || this.classDesc.isMap){
			// The casts expect concrete class type arguments; for example, Map<String, Answer>
			// gives the key type String at index 0 and the value type Answer at index 1.
			ParameterizedType type =   (ParameterizedType) field.getGenericType();
			this.actualClassDesc = factory.getDescriptor((Class)type.getActualTypeArguments()[0]);
			if(this.classDesc.isMap){
				this.valueClassDesc = factory.getDescriptor((Class)type.getActualTypeArguments()[1]);
			}
		}
		this.field = field;
		this.isMapParent = this.field.isAnnotationPresent(MapParent.class);
		if(this.field.isAnnotationPresent(MapRow.class)){
			MapRow row = this.field.getAnnotation(MapRow.class);
			this.nodeTypes = row.value();
			this.isRecursive = row.recursive();
			this.keyColumn = row.keyColumn();
			this.valueColumn = row.valueColumn();
			this.filter = row.filter();
		}
		if(this.field.isAnnotationPresent(MapColumn.class)){
			MapColumn col = this.field.getAnnotation(MapColumn.class);
			this.column = col.value();
			this.trueString = col.trueString();
			this.falseString = col.falseString();
		}
	}
	public void setValue(Object instance, Object value) throws InvocationTargetException, IllegalAccessException{
		// A null read for a primitive field becomes its zero value, since setting null on a
		// primitive throws; a wrapper or String field keeps the null.
		if(this.classDesc.type.isPrimitive() && value == null){
			value = FieldMapping.getDefaultValue(this.classDesc.type);
		}
		if(this.setterMethod != null){
			this.setterMethod.invoke(instance, value);
		}else{
			this.field.set(instance, value);
		}
	}
	public Object getValue(Object instance) throws InvocationTargetException, IllegalAccessException{
		if(this.getterMethod != null){
			return this.getterMethod.invoke(instance);
		}else{
			return this.field.get(instance);
		}
	}
	public boolean hasNodeType(NodeType type){
		for(NodeType t : this.nodeTypes){
			if(t == type){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Zero value for a primitive type, e.g. int gives 0 and boolean gives false; String gives
	 * null, and any other type, char included, throws IllegalArgumentException.
	 */
	public static Object getDefaultValue(Class clazz){
		if(clazz.equals(boolean.class)){
			return false;
		}else if(clazz.equals(byte.class)){
			return (byte)0;
		}else if(clazz.equals(short.class)){
			return (short)0;
		}else if(clazz.equals(int.class)){
			return 0;
		}else if(clazz.equals(long.class)){
			return 0L;
		}else if(clazz.equals(float.class)){
			return 0F;
		}else if(clazz.equals(double.class)){
			return 0D;
		}else if(clazz.equals(String.class)){
			return null;
		}else{
			throw new IllegalArgumentException("Class type " + clazz + " not supported");
		}
	}
	/**
	 * True only if each filter's value equals the record's text at that filter's column, and true
	 * when there are no filters. Node calls this only for fields whose MapRow accepted the row
	 * type, so filter has been set from the annotation.
	 */
	public boolean applyFilters(Record rec){
		for(int i=0;i<this.filter.length;i++){
			if(!this.filter[i].value().equals(rec.getString(this.filter[i].column()))){
				return false;
			}
		}
		return true;
	}
}
