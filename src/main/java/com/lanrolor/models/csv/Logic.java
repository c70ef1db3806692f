package com.lanrolor.models.csv;

import com.univocity.parsers.common.record.Record;
import com.lanrolor.csvprocessor.treeprocessor.Mappable;
import com.lanrolor.models.enums.ConditionType;
import com.lanrolor.models.enums.LogicType;
import com.lanrolor.models.enums.OperatorType;
import com.lanrolor.utils.EnumUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a readable expression string from the header row and the CONDITION rows that follow it.
 */
public class Logic implements Serializable, Mappable {

    private static final String TAG = "Logic";
    public String expression;
    public LogicType type;

    private ConditionType conditionType;
    private List<Condition> conditions;
    /**
     * Counts every record passed in, header included, so the first CONDITION row has index 1.
     */
    private int index = 0; // used to go through records until it reaches an actual condition

    @Override
    public void mapRecord(Record record, int currentRow) {
        // Only a non-CONDITION record arriving first is read as the logic header.
        if(!record.getString(0).equals("CONDITION") && index==0){
            // this is 2nd logic header (AdvancedCondition etc), refers to logic itself
            conditionType = EnumUtils.tryValueOf(ConditionType.class, record.getString(3));
            type=conditionType==ConditionType.Advanced ? LogicType.Advanced : LogicType.Simple;
            if(conditionType==ConditionType.Advanced) {
                expression = record.getString(4); // Advanced Expression
            }
            else if (conditionType == ConditionType.Custom){
                // wrap condition numbers in brackets so they can be replaced by the conditions below
                expression = record.getString(4).replaceAll("([0-9]+)", "[$1]");
            }
        }
        if(record.getString(0).equals("CONDITION")){
            if(conditions==null)conditions = new ArrayList<>();
            // this is a Simple or subcondition for an Custom condition, add
            Condition condition = new Condition();
            condition.variable = record.getString(1);
            // An empty operator cell is read as null, which tryValueOf cannot take.
            condition.operator = record.getString(3) == null ? null : EnumUtils.tryValueOf(OperatorType.class, record.getString(3));
            condition.value = record.getString(4);

            conditions.add(condition);

            // now build the logic

            String formatCondition = condition.variable + " " + getOperatorForType(condition.operator) + getValue(condition);

            if (conditionType == ConditionType.Custom) {
                // Relies on index matching the condition's number; a placeholder with no matching
                // row stays in the expression.
                expression = expression.replace("[" + index + "]", formatCondition);
            }
            else{
                // Every type other than And, Custom included if no header arrived, is joined with
                // OR.
                String andor = conditionType == ConditionType.And ? " AND " : " OR ";
                // The first condition is added with no joiner; later ones are prefixed, e.g. "A =
                // 1 OR B = 2".
                expression = (expression!=null?expression:"") + (expression==null?"":andor) + formatCondition;
            }

        }

        index++;
    }

    private String getValue(Condition cond){
        // Empty-style operators take no operand, so the value is dropped; e.g. "Q1 Is Empty".
        if(cond.value==null || cond.operator == OperatorType.Empty || cond.operator == OperatorType.NotEmpty)return "";

        return " " + cond.value;

    }

    public String getOperatorForType(OperatorType operator){
        // An empty or unknown operator cell gives null, which is written as "=" like the default.
        if (operator == null) return "=";
        switch (operator){
            case DifferentThan:
                return "!=";
            case LessThan:
                return "<";
            case MoreThan:
                return ">";
            case LessThanOrEqual:
                return "<=";
            case MoreThanOrEqual:
                return ">=";
            case Contains:
                return "Contains";
            case DoesNotContain:
                return "Does Not Contain";
            case Empty:
                return "Is Empty";
            case NotEmpty:
                return "Is Not Empty";
            // Any operator without its own case is written as "=".
            default:
                return "=";
        }
    }
}
