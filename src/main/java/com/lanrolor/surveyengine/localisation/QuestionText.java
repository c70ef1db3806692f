/*
 * Holds one question's localised name, texts and choice texts; choice lookups ignore key case and
 * create an empty inner map for any unknown key, so callers can fill it in place.
 */
package com.lanrolor.surveyengine.localisation;

import com.lanrolor.utils.CaseInsensitiveDefaultHashMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Models survey question localization
 */
public class QuestionText implements Serializable {
    public String name;
    public Map<String,Map<String,String>> texts;
    public Map<String,Map<String,Map<String,String>>> choices;


    public QuestionText() {
        this.texts = new HashMap<>();
        this.choices = new CaseInsensitiveDefaultHashMap<>(new HashMap<String,Map<String,String>>());
    }
}
