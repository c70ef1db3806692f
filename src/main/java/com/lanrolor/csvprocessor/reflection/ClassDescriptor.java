/*
 * Caches reflective facts about one class: which kind of value it is, its public methods and its
 * public no-argument constructor. Mapping code reads these flags to choose how a field is filled,
 * and finds getters and setters by building their names from a field name.
 */
package com.lanrolor.csvprocessor.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassDescriptor {
	/**
	 * Types handled as single scalar values besides Java primitives; String and Void are included,
	 * so a String field counts as primitive.
	 */
	private static final Set<Class<?>> PRIMITIVE_WRAPPER_TYPES = new HashSet<Class<?>>();
	 static {
		 PRIMITIVE_WRAPPER_TYPES.add(Boolean.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Character.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Byte.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Short.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Integer.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Long.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Float.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Double.class);
	     PRIMITIVE_WRAPPER_TYPES.add(Void.class);
	     PRIMITIVE_WRAPPER_TYPES.add(String.class);
	 }
	 public static boolean isPrimitiveType(Class<?> type) {
	    return (type.isPrimitive() || PRIMITIVE_WRAPPER_TYPES.contains(type));
	 }
	
	public boolean isList;
	public boolean isSet;
	public boolean isPrimitive;
	public boolean isMap;
	public boolean isEnum;
	public boolean isObject;
	public boolean isBoolean;
	public Method[] methods;
	public Constructor constructor;
	public Class<?> type;
	public ClassDescriptor(Class type){
		try {
			this.type = type;
			this.isObject = type.equals(Object.class);
			// Each kind check asks whether the type can hold the given class, so a field declared
			// as Collection is flagged as both list and set; Object is excluded because it can
			// hold anything.
			this.isBoolean = type.equals(boolean.class) || !this.isObject && type.isAssignableFrom(Boolean.class);
			this.isList = !this.isObject && type.isAssignableFrom(List.class);
			this.isSet = !this.isObject && type.isAssignableFrom(Set.class);
			this.isEnum = type.isEnum();
			this.isMap = !this.isObject && type.isAssignableFrom(Map.class);
			this.isPrimitive = isPrimitiveType(type);
			methods = type.getMethods();
			// getConstructor finds only a public no-argument constructor; when there is none, the
			// exception is printed and constructor stays null.
			if (!isPrimitive && !isList && !isSet && !isMap && !isEnum){
				constructor= type.getConstructor();
				constructor.setAccessible(true);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the first public method with that name in getMethods order, whatever its parameters,
	 * or null.
	 */
	public Method getMethodWithName(String name){
		for(Method method : methods){
			if(method.getName().equals(name)){
				return method;
			}
		}
		return null;
	}
	public Method getGetterMethod(Field field){
		return getMethodWithName("get" + this.getTitleCase(field.getName()));
	}
	public Method getSetterMethod(Field field){
		return getMethodWithName("set" + this.getTitleCase(field.getName()));
	}
	/**
	 * Example: "price" gives "Price", so the getter looked up is getPrice; an empty name throws.
	 */
	public String getTitleCase(String string){
		return Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}
}
