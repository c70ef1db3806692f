/*
 * Named action kinds, such as exiting, branching, setting variables or sending email.
 */
package com.lanrolor.models.enums;

public enum ActionType {
    ExitSurvey,
    BranchTo,
    ComputeVariable,

    SetVariableValue,
    Selection,
    SetLoopRow,
    MobileAudioRecording,
    SendEmail,
    SetPanelistData,
    ResumeLastSession
}
