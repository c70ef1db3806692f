/*
 * Theme derived from its name: the name Default marks it as the default, and a Block_ prefix ties
 * it to a block.
 */
package com.lanrolor.models.csv;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Theme implements Serializable {

    public String name;
    public String css;
    public String head;
    public boolean isDefault;

    public String blockName;

    public Map<String, String> settings = new HashMap<>();

    /**
     * "Block_Intro" gives blockName "Intro"; other names leave blockName null, and both checks are
     * case-sensitive.
     */
    public Theme(String name){
        this.name = name;
        isDefault = name.equals("Default");
        if (name.startsWith("Block_")){
            blockName = name.substring("Block_".length());
        }
    }
}
