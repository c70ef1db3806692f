/*
 * Question kinds, where isGrid marks which of them are grids.
 */
package com.lanrolor.models.enums;

public enum QuestionType {
    Description,
    RadioButton,
    CheckBox,
    OpenEndAnswer,
    TextAnswer,
    AutoComplete,
    DateTimeAnswer,
    DragDropRanking,
    DropDownList,
    EmailAddressAnswer,
    DrillDown,
    HybridGrid,
    ChoiceGrid,
    CardSort,
    ImageAreaSelector,
    ImageChoiceGrid,
    ImageSelector,
    CustomQuestion,
    NumericAnswer,
    NumericRanking,
    RespondentEmail,
    RespondentPhone,
    RespondentLanguage,
    RespondentTimeZone,
    RunningTotal,
    Slider,
    StarRatingGrid,
    ImageAreaEvaluator,
    RespondentMetaData,
    FileUpload,
    NetPromoter,
    LookupTable, Timer;

    /**
     * Six kinds return true through the fall-through cases: HybridGrid, RunningTotal, ChoiceGrid,
     * ImageChoiceGrid, StarRatingGrid and NetPromoter. Every other kind, including ImageSelector
     * and Timer, falls out of the switch and returns false.
     */
    public boolean isGrid() {
        switch (this) {
            case HybridGrid:
            case RunningTotal:
            case ChoiceGrid:
            case ImageChoiceGrid:
            case StarRatingGrid:
            case NetPromoter:
                return true;
        }
        return false;
    }
}
