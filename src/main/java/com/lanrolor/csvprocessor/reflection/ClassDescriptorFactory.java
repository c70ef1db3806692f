/*
 * Builds a ClassDescriptor on a class's first request and returns that same instance on later
 * requests, so each class is reflected once.
 */
package com.lanrolor.csvprocessor.reflection;

import java.util.LinkedHashMap;
import java.util.Map;

public class ClassDescriptorFactory {
	public Map<Class, ClassDescriptor> classMap = new LinkedHashMap<Class, ClassDescriptor>();
	public ClassDescriptorFactory(){
		
	}
	public ClassDescriptor getDescriptor(Class clazz){
		if(classMap.containsKey(clazz)){
			return classMap.get(clazz);
		}
		ClassDescriptor descriptor = new ClassDescriptor(clazz);
		this.classMap.put(clazz, descriptor);
		return descriptor;
	}
	
}
