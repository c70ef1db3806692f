/*
 * Builds and caches the FieldMapping array for a model class. Only public fields are considered:
 * MapParent fields come first, then those with MapRow or MapColumn, so mapFields sets the parent
 * reference before it reads column values. All mappings share this factory's
 * ClassDescriptorFactory, so each field type is described once.
 */
package com.lanrolor.csvprocessor.reflection;

import com.lanrolor.csvprocessor.annotations.MapColumn;
import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FieldMappingFactory {
	public Map<Class, FieldMapping[]> classMap = new LinkedHashMap<Class, FieldMapping[]>();
	public ClassDescriptorFactory classFactory = new ClassDescriptorFactory();
	public FieldMapping[] getMappings(Class clazz){
		if(classMap.containsKey(clazz)){
			return classMap.get(clazz);
		}
		List<FieldMapping> list = new ArrayList<FieldMapping>();
		Field[] parentFields = clazz.getFields();
		for(Field field : parentFields){
			if(field.isAnnotationPresent(MapParent.class)){
				list.add(new FieldMapping(field, classFactory.getDescriptor(clazz), classFactory));
			}
		}
		Field[] fields = clazz.getFields();
		for(Field field : fields){
			if(field.isAnnotationPresent(MapRow.class) || field.isAnnotationPresent(MapColumn.class)){
				list.add(new FieldMapping(field, classFactory.getDescriptor(clazz), classFactory));
			}
		}
		FieldMapping[] array = list.toArray(new FieldMapping[list.size()]);
		// Later calls return this cached array, so a class's annotations are read only once.
		classMap.put(clazz, array);
		return array;
		
	}
}
