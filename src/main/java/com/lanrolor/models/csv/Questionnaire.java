/*
 * Top-level settings of a survey. Shortcut, language, slider-style and randomization rows fill
 * lists, and survey-property rows become a map from column 1 to column 4. Setting rows whose
 * column 1 is CAPI_RESPONDENT_COLUMN are also mapped into columns, keyed by column 2. Helper
 * methods read specific values out of these.
 */
package com.lanrolor.models.csv;

import com.lanrolor.csvprocessor.annotations.ColumnFilter;
import com.lanrolor.csvprocessor.annotations.MapParent;
import com.lanrolor.csvprocessor.annotations.MapRow;
import com.lanrolor.csvprocessor.treeprocessor.NodeType;
import com.lanrolor.models.enums.AllowSaveAndContinue;
import com.lanrolor.models.enums.ClosedStrataRule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Questionnaire extends ElementWithSettings implements Serializable {

    @MapRow(value = NodeType.SHORTCUT)
    public List<Shortcut> shortcuts;

    @MapRow(value = NodeType.LANGUAGE)
    public List<Language> languages;

    @MapRow(value = NodeType.SLIDER_STYLE)
    public List<SliderStyle> sliderStyles;

    @MapRow(value = NodeType.RANDOMIZATION)
    public List<Randomization> randomizations;

    @MapRow(value = NodeType.SURVEY_PROPERTY, keyColumn = 1, valueColumn = 4)
    public Map<String, String> surveyProperties;

    @MapRow(value = NodeType.SETTING,
            filter = @ColumnFilter(column = 1, value = "CAPI_RESPONDENT_COLUMN"),
            keyColumn = 2,
            valueColumn = 4)
    public Map<String, String> columns;

    @MapParent
    public transient Survey survey;

    /**
     * Returns the code of the first language marked default, or null when none is; languages must
     * already be filled.
     */
    public String getDefaultLanguage(){
        for(Language lang : languages){
            if(lang.isDefault){
                return lang.code;
            }
        }
        return null;
    }

    /**
     * A missing setting allows case creation; otherwise only the exact text True does.
     */
    public boolean canCreateCases(){
        return hasSetting("ALLOW_CASE_CREATION_ON_MOBILE_DEVICES")?getSettingBoolean("ALLOW_CASE_CREATION_ON_MOBILE_DEVICES"):true;
    }

    /**
     * Like allowSaveAndContinue, gives null when the setting is missing or names no constant of
     * the enum.
     */
    public ClosedStrataRule getClosedStrataRule(){
        return getSettingEnum(ClosedStrataRule.class, "CLOSED_STRATA_RULE");
    }

    public AllowSaveAndContinue allowSaveAndContinue(){
        return getSettingEnum(AllowSaveAndContinue.class, "ALLOW_SAVE_AND_CONTINUE");
    }

}
