/*
 * Holds a survey's localised data: a list of languages, message maps per language, and question
 * texts. getMessages turns the message maps into one JSON object keyed by language.
 */
package com.lanrolor.surveyengine.localisation;

import com.lanrolor.utils.DefaultHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Localization implements Serializable
{
    public List<String> langs;
    public Map<String, Map<String, String>> messagesAndErrors;
    public Map<String, QuestionText> questions;

    public String getMessages() {
        JSONObject jObject = new JSONObject();
        for (Map.Entry<String, Map<String,String>> lang : messagesAndErrors.entrySet()) {
            try {
                // A language whose map fails to convert is printed and left out, and the other
                // languages are still written.
                jObject.put(lang.getKey(), new JSONObject(lang.getValue()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jObject.toString();
    }

    public Localization() {
        langs = new ArrayList<>();
        messagesAndErrors = new HashMap<>();
        // Looking up an unknown question key stores and returns a new empty QuestionText rather
        // than null.
        questions = new DefaultHashMap<>(new QuestionText());
    }
}
